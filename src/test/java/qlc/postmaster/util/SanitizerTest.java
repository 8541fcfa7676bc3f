package qlc.postmaster.util;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SanitizerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void spooledMailNameWithoutDelimiterIsLeftAlone() throws Exception
    {
        // the split delimiter is a hidden string; splitting "a" on it yields one piece
        File name = tmp.newFile("a");
        Sanitizer.deleteIncompleteSpooledMail(tmp.getRoot().getPath() + File.separator);
        assertTrue(name.exists());
    }
}
