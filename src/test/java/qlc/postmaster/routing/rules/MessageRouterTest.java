package qlc.postmaster.routing.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qlc.postmaster.mail.delivery.SpoolFixture.added;
import static qlc.postmaster.mail.delivery.SpoolFixture.installWithSpool;
import static qlc.postmaster.mail.delivery.SpoolFixture.spoolFiles;
import static qlc.postmaster.mail.delivery.SpoolFixture.spooledText;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.database.ProductInfo;

public class MessageRouterTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        installWithSpool();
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

        List added = added(before);
        assertEquals(1, added.size());
        String spooled = spooledText(added.get(0));
        assertTrue(spooled.contains("Subject: routed"));
    }

    @Test
    public void entryWithoutAddressesRoutesNothing() throws Exception
    {
        List before = spoolFiles();
        assertFalse(MessageRouter.route(message(), "local", new ProductInfo()));
        assertTrue(added(before).isEmpty());
    }
}
