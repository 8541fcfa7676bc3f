package qlc.postmaster.mail.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qlc.postmaster.mail.delivery.SpoolFixture.added;
import static qlc.postmaster.mail.delivery.SpoolFixture.installWithSpool;
import static qlc.postmaster.mail.delivery.SpoolFixture.spoolFiles;
import static qlc.postmaster.mail.delivery.SpoolFixture.spooledText;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageRouterTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        installWithSpool();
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

        List added = added(before);
        assertEquals(1, added.size());
        String spooled = spooledText(added.get(0));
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
        assertTrue(added(before).isEmpty());
    }
}
