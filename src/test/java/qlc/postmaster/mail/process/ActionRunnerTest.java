package qlc.postmaster.mail.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qlc.postmaster.mail.delivery.SpoolFixture.added;
import static qlc.postmaster.mail.delivery.SpoolFixture.installWithSpool;
import static qlc.postmaster.mail.delivery.SpoolFixture.spoolFiles;
import static qlc.postmaster.mail.delivery.SpoolFixture.spooledText;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActionRunnerTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        installWithSpool();
    }

    private static MimeMessage message(String headers) throws Exception
    {
        return new MimeMessage(Session.getInstance(new Properties()),
            new ByteArrayInputStream((headers + "Subject: hi\r\n\r\nbody\r\n").getBytes()));
    }

    @Test
    public void autoReplyLandsInTheSpoolForTheSender() throws Exception
    {
        List before = spoolFiles();
        assertTrue(new ActionRunner().dispatch(ActionRunner.TYPE_SEVEN,
            message("From: writer@far.example\r\nTo: local@here.example\r\n"), null));

        // the control file is not saved (its temporary file prefix is hidden text) and the
        // reply's header names are hidden: the reply lands, quoting the headers of the message
        List added = added(before);
        assertEquals(1, added.size());
        String reply = spooledText(added.get(0));
        assertTrue(reply.contains("From: writer@far.example"));
        assertTrue(reply.contains("To: local@here.example"));
    }

    /**
     * The failure report's body part is given a content type whose text is
     * hidden (empty), so javax.mail cannot write it: the report is dropped and
     * nothing lands in the spool.
     */
    @Test
    public void failureReportWithItsHiddenContentTypeIsNotWritten() throws Exception
    {
        HashMap failed = new HashMap();
        failed.put("gone@far.example", "550 no such user");
        List before = spoolFiles();
        assertFalse(new ActionRunner().routeWithLimit(ActionRunner.TYPE_SIX,
            message("From: writer@far.example\r\nTo: gone@far.example\r\n"), failed, ActionRunner.TYPE_FOUR));
        assertTrue(added(before).isEmpty());
    }

    /** The unknown-user bounce, with the recipients as the spool processor hands them. */
    @Test
    public void unknownUserBounceLandsInTheSpool() throws Exception
    {
        Vector recipients = new Vector();
        recipients.addElement("nobody@here.example");
        List before = spoolFiles();
        new ActionRunner().dispatch(ActionRunner.TYPE_SIXTEEN, message("From: writer@far.example\r\nTo: nobody@here.example\r\n"), recipients);
        assertEquals(1, added(before).size());
    }

    @Test
    public void replyToMessageWithoutSenderIsNotWritten() throws Exception
    {
        List before = spoolFiles();
        assertFalse(new ActionRunner().dispatch(ActionRunner.TYPE_SEVEN, message("To: local@here.example\r\n"), null));
        assertTrue(added(before).isEmpty());
    }
}
