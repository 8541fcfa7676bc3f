package qlc.postmaster.framework.plus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MailTest
{
    /** A move into a folder that is not there fails and leaves the mail where it was. */
    @Test
    public void failedMoveKeepsTheMail() throws Exception
    {
        File queue = Files.createTempDirectory("pm-mail").toFile();
        File file = new File(queue, "m1");
        assertTrue(file.createNewFile());

        assertFalse(new Mail(file.getPath()).moveTo(new File(queue, "missing").getPath() + File.separator));
        assertTrue(file.exists());
    }
}
