package postmaster.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setValueKeepsTheSectionValuesAndLines() throws IOException
    {
        ConfigFile.open(tmp.newFile("accounts.cfg").getPath(), false);
        ConfigFile.setValue("alice", "pop", "127.0.0.1");
        ConfigFile.setValue("alice", "pop", "localhost");
        ConfigFile.setValue("alice", "user", "al");

        assertArrayEquals(new String[] { "alice" }, ConfigFile.getSections());
        assertArrayEquals(new String[] { "pop", "user" }, ConfigFile.getKeys("alice"));
        assertEquals("localhost", ConfigFile.getValue("alice", "pop"));
        assertEquals("", ConfigFile.getValue("bob", "pop"));
        // brackets and '=' are hidden (empty) strings, so no line counts as a key line
        // and each new key line goes in right after the section line
        assertEquals(Arrays.asList("alice", "useral", "poplocalhost", "pop127.0.0.1"), ConfigFile.getLines());
        try {
            // the line separator is read through a hidden (empty) property name
            ConfigFile.save();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readingAFileWithLinesStopsAtTheFirstDecodedLine() throws IOException
    {
        File f = tmp.newFile("rules.cfg");
        FileWriter w = new FileWriter(f);
        w.write("[alice]\npop=localhost\n");
        w.close();
        try {
            // every line decodes (empty key) to the hidden error text "", read as a section header
            ConfigFile.open(f.getPath(), false);
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    /**
     * Opens the config at an empty folder and saves it: the temp-file suffix is a hidden (empty)
     * string, so the temp path is the config path, and opening the temp file fails there.
     */
    private void assertFailedSaveLeavesTheFolder(String name, Consumer<String> open, Runnable save)
    {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdir();
        open.accept(dir.getPath());
        save.run();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedSaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("accounts.cfg", path -> ConfigFile.open(path, false), ConfigFile::save);
    }

    @Test
    public void failedConfigFile2SaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("rules.cfg", path -> ConfigFile2.open(path, false), ConfigFile2::save);
    }

    @Test
    public void failedConfigStoreSaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("schedule.cfg", path -> ConfigStore.open(path, false), ConfigStore::save);
    }

    @Test
    public void failedIniFile2SaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("account.ini", path -> IniFile2.load(path, false), IniFile2::save);
    }

    @Test
    public void failedSettingsFileSaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("domain.ini", path -> SettingsFile.open(path, false), SettingsFile::saveFile);
    }

    @Test
    public void failedIniFile3SaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("user.ini", path -> IniFile3.load(path, false), IniFile3::save);
    }

    @Test
    public void failedKeyValueStoreSaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("values.ini", path -> KeyValueStore.openFile(path, false), KeyValueStore::save);
    }

    @Test
    public void failedIniStoreSaveLeavesTheConfigPathAlone()
    {
        assertFailedSaveLeavesTheFolder("store.ini", path -> IniStore.open(path, false), IniStore::save);
    }
}
