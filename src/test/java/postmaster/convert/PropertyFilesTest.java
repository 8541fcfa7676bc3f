package postmaster.convert;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyFilesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedProfilesAreNestedByTheirLastLettersAndListedBack() throws IOException
    {
        String base = tmp.getRoot().getPath();
        PropertyFiles files = new PropertyFiles();
        Properties p = new Properties();
        p.setProperty("user", "bob");
        files.saveProperties(base, "bob", p, 2);
        files.saveProperties(base, "alice", new Properties(), 2);

        String bob = base + File.separator + "b" + File.separator + "o" + File.separator + "bob";
        assertEquals(bob, files.buildFilePath(base, "bob", 2));
        Vector listed = files.listFiles(base);
        assertEquals(2, listed.size());
        assertEquals("bob", files.loadFile(bob).getProperty("user"));

        files.deleteProperties(base, "bob", 2);
        assertEquals(1, files.listFiles(base).size());
        assertEquals(0, files.listFiles(bob).size());
    }
}
