package postmaster.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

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

    @Test
    public void failedSaveLeavesTheConfigPathAlone()
    {
        // the temp-file suffix is a hidden (empty) string, so the temp path is the config path;
        // an empty directory there makes opening the temp file fail
        File dir = new File(tmp.getRoot(), "accounts.cfg");
        dir.mkdir();
        ConfigFile.open(dir.getPath(), false);
        ConfigFile.save();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedConfigFile2SaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "rules.cfg");
        dir.mkdir();
        ConfigFile2.open(dir.getPath(), false);
        ConfigFile2.save();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedConfigStoreSaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "schedule.cfg");
        dir.mkdir();
        ConfigStore.open(dir.getPath(), false);
        ConfigStore.save();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedIniFile2SaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "account.ini");
        dir.mkdir();
        IniFile2.load(dir.getPath(), false);
        IniFile2.save();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedSettingsFileSaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "domain.ini");
        dir.mkdir();
        SettingsFile.open(dir.getPath(), false);
        SettingsFile.saveFile();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedIniFile3SaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "user.ini");
        dir.mkdir();
        IniFile3.load(dir.getPath(), false);
        IniFile3.save();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedKeyValueStoreSaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "values.ini");
        dir.mkdir();
        KeyValueStore.openFile(dir.getPath(), false);
        KeyValueStore.save();
        assertTrue(dir.isDirectory());
    }

    @Test
    public void failedIniStoreSaveLeavesTheConfigPathAlone()
    {
        File dir = new File(tmp.getRoot(), "store.ini");
        dir.mkdir();
        IniStore.open(dir.getPath(), false);
        IniStore.save();
        assertTrue(dir.isDirectory());
    }
}
