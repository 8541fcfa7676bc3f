package postmaster.convert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOnlyFilterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void subdirectoriesAreRejectedAndFilesAccepted() throws IOException
    {
        tmp.newFolder("inbox");
        tmp.newFile("notes.txt");
        FileOnlyFilter filter = new FileOnlyFilter();
        assertFalse(filter.accept(tmp.getRoot(), "inbox"));
        assertTrue(filter.accept(tmp.getRoot(), "notes.txt"));
    }
}
