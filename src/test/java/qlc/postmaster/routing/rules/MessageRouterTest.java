package qlc.postmaster.routing.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.database.ProductInfo;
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

    private static MimeMessage message() throws Exception
    {
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(
            "From: writer@far.example\r\nTo: local@here.example\r\nSubject: routed\r\n\r\nbody\r\n".getBytes()));
    }

    @Test
    public void messageIsSpooledAgainByTheEntry() throws Exception
    {
        ProductInfo entry = new ProductInfo();
        entry.setVersion(50);
        entry.setName("desk@here.example, archive@far.example");
        List before = spoolFiles();

        assertTrue(MessageRouter.route(message(), "local", entry));

        List added = spoolFiles();
        added.removeAll(before);
        assertEquals(1, added.size());
        String spooled = new String(Files.readAllBytes(new File(PMConf.getUserDir() + added.get(0)).toPath()));
        assertTrue(spooled.contains("Subject: routed"));
    }

    @Test
    public void entryWithoutAddressesRoutesNothing() throws Exception
    {
        List before = spoolFiles();
        assertFalse(MessageRouter.route(message(), "local", new ProductInfo()));
        List added = spoolFiles();
        added.removeAll(before);
        assertTrue(added.isEmpty());
    }
}
