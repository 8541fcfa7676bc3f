package qlc.postmaster.mail.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;

public class MessageRouterTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TypedRegistry.install();
        new File(PMConf.getUserDir()).mkdirs();
    }

    /**
     * The files of the spool as they are now. Spool names carry a time stamp
     * of whole seconds, so this first waits for the next second: a file
     * spooled by an earlier test in the same second would be written over.
     */
    private static List spoolFiles() throws InterruptedException
    {
        Thread.sleep(1000);
        String[] names = new File(PMConf.getUserDir()).list();
        return names == null ? new ArrayList() : new ArrayList(Arrays.asList(names));
    }

    /**
     * The text message is spooled (its control file is not saved: the
     * temporary file prefix CTLFile uses is hidden text).
     */
    @Test
    public void textMessageIsSpooledForTheRecipient() throws Exception
    {
        List before = spoolFiles();
        assertTrue(MessageRouter.send("writer", "here.example", "5551234@sms.example",
            "see you at nine", 2, true));

        List added = spoolFiles();
        added.removeAll(before);
        assertEquals(1, added.size());
        String spooled = new String(Files.readAllBytes(new File(PMConf.getUserDir() + added.get(0)).toPath()));
        assertTrue(spooled.contains("From: writer@here.example"));
        assertTrue(spooled.contains("To: 5551234@sms.example"));
        assertTrue(spooled.contains("X-Priority: 2"));
        assertTrue(spooled.contains("see you at nine"));
    }

    @Test
    public void badRecipientAddressIsNotSpooled() throws Exception
    {
        List before = spoolFiles();
        assertFalse(MessageRouter.send("writer", "here.example", "a@b@c", "text", 2, false));
        List added = spoolFiles();
        added.removeAll(before);
        assertTrue(added.isEmpty());
    }
}
