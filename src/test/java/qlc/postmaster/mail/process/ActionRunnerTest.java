package qlc.postmaster.mail.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;

public class ActionRunnerTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TypedRegistry.install();
        new File(PMConf.getUserDir()).mkdirs();
    }

    private static MimeMessage message(String headers) throws Exception
    {
        return new MimeMessage(Session.getInstance(new Properties()),
            new ByteArrayInputStream((headers + "Subject: hi\r\n\r\nbody\r\n").getBytes()));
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

    /** The files the call added to the spool. */
    private static List added(List before) throws InterruptedException
    {
        List now = spoolFiles();
        now.removeAll(before);
        return now;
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
        String reply = new String(java.nio.file.Files.readAllBytes(
            new File(PMConf.getUserDir() + added.get(0)).toPath()));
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

    @Test
    public void replyToMessageWithoutSenderIsNotWritten() throws Exception
    {
        List before = spoolFiles();
        assertFalse(new ActionRunner().dispatch(ActionRunner.TYPE_SEVEN, message("To: local@here.example\r\n"), null));
        assertTrue(added(before).isEmpty());
    }
}
