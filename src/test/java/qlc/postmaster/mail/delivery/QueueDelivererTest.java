package qlc.postmaster.mail.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.process.CTLFile;
import qlc.qsm.util.IniFile;

public class QueueDelivererTest
{
    private static TypedRegistry registry;

    private static LoopbackSmtpServer relay;

    private static MailTransfer transfer;

    /**
     * The registry, the spool directories (MailInitializer, as the transfer
     * manager starts the delivery) and the relay settings pointing at an SMTP
     * server on a loopback port.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        registry = TypedRegistry.install();
        new MailInitializer();
        relay = new LoopbackSmtpServer();
        transfer = (MailTransfer) ((TransferManager) registry.service(TransferManager.class)).getTransfer("");
        IniFile ini = new IniFile(PMConf.getLogDir() + "mailtransfer.ini");
        ini.setValue("transfer", "delivery", 2);
        ini.setValue("smtp", "host", "127.0.0.1");
        ini.setValue("smtp", "port", relay.getPort());
        ini.saveFile();
        transfer.refresh();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        relay.close();
    }

    private static File message(String to) throws Exception
    {
        File file = File.createTempFile("queued", null, new File(PMConf.getUserDir()));
        FileWriter out = new FileWriter(file);
        out.write("From: user@example.org\r\nTo: " + to + "\r\nSubject: queued\r\n\r\nhello relay\r\n");
        out.close();
        return file;
    }

    @Test
    public void queuedTransferSendsThroughTheRelay() throws Exception
    {
        MailSender sender = MailSender.createSender();
        assertTrue(sender instanceof QueueDeliverer);
        assertTrue(sender.isAvailable());

        HashMap failed = new HashMap();
        ArrayList rcpts = new ArrayList(Arrays.asList(new String[] {"one@remote.example", "two@other.example"}));
        ArrayList sent = sender.sendQueued(message("one@remote.example"), "user@example.org", rcpts, failed);

        assertEquals(rcpts, sent);
        assertTrue(failed.isEmpty());
        synchronized (relay)
        {
            assertTrue(relay.recipients.contains("<one@remote.example>"));
            assertTrue(relay.recipients.contains("<two@other.example>"));
            assertTrue(relay.senders.contains("<user@example.org>"));
            assertTrue(((String) relay.messages.get(relay.messages.size() - 1)).contains("hello relay"));
        }
    }

    /**
     * Queued messages are told by the three parts of their control file name,
     * split at a separator whose text is hidden (empty): no file of the queue
     * directory has them, so a run sends nothing and leaves the files.
     */
    @Test
    public void queueRunLeavesFilesWithoutHiddenNameParts() throws Exception
    {
        File queued = message("one@remote.example");
        String dir = PMConf.getKeyDir();
        File inQueue = new File(dir + queued.getName());
        assertTrue(queued.renameTo(inQueue));
        int before;
        synchronized (relay)
        {
            before = relay.messages.size();
        }

        new QueueDeliverer().sendSpoolFiles(new String[] {inQueue.getName()}, dir);

        assertTrue(inQueue.exists());
        synchronized (relay)
        {
            assertEquals(before, relay.messages.size());
        }
    }

    @Test
    public void relayThatCannotBeReachedFailsEveryRecipient() throws Exception
    {
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int closedPort = probe.getLocalPort();
        probe.close();
        transfer.setSmtpPort(closedPort);
        try
        {
            HashMap failed = new HashMap();
            ArrayList rcpts = new ArrayList(Arrays.asList(new String[] {"one@remote.example"}));
            ArrayList sent = new QueueDeliverer().sendQueued(message("one@remote.example"), "user@example.org", rcpts, failed);
            assertTrue(sent.isEmpty());
            assertEquals(1, failed.size());
            assertTrue(failed.containsKey("one@remote.example"));
        }
        finally
        {
            transfer.setSmtpPort(relay.getPort());
        }
    }

    @Test
    public void relayRefusingOneRecipientFailsThatOneOnly() throws Exception
    {
        relay.refused.add("<nobody@remote.example>");
        HashMap failed = new HashMap();
        ArrayList rcpts = new ArrayList(Arrays.asList(new String[] {"carol@remote.example", "nobody@remote.example"}));
        ArrayList sent = new QueueDeliverer().sendQueued(message("carol@remote.example"), "user@example.org", rcpts, failed);

        assertEquals(Arrays.asList(new String[] {"carol@remote.example"}), sent);
        assertEquals(1, failed.size());
        assertTrue(failed.containsKey("nobody@remote.example"));
    }

    /** A message the relay keeps refusing, sent and ended as sendEach does: its one try is its last. */
    @Test
    public void relayedMessageLeavesTheQueueWhenItsTriesAreUsedUp() throws Exception
    {
        relay.refused.add("<gone@remote.example>");
        String dir = PMConf.getKeyDir();
        String queueId = "q" + System.nanoTime();
        File msgFile = MailSender.messageFileOf(queueId, dir);
        assertTrue(message("gone@remote.example").renameTo(msgFile));
        CTLFile ctl = new CTLFile(dir + queueId);
        ctl.addRcpt(CTLFile.RCPT_REMOTE, "gone@remote.example");
        transfer.setRetryLimit(1);
        try
        {
            MailSender sender = MailSender.createSender();
            HashMap failed = new HashMap();
            ArrayList sent = sender.sendQueued(msgFile, "user@example.org", ctl.getRcpts(CTLFile.RCPT_REMOTE), failed);
            assertTrue(sender.finishQueued(queueId, dir, ctl, sent, failed));
        }
        finally
        {
            transfer.setRetryLimit(2);
        }
    }

    @Test
    public void relayWithoutHostIsNotAvailable() throws Exception
    {
        transfer.setSmtpHost("");
        try
        {
            assertFalse(new QueueDeliverer().isAvailable());
        }
        finally
        {
            transfer.setSmtpHost("127.0.0.1");
        }
    }
}
