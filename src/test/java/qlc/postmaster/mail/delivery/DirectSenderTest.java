package qlc.postmaster.mail.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.util.IniFile;

public class DirectSenderTest
{
    private static TypedRegistry registry;

    private static LoopbackSmtpServer exchanger;

    private static LoopbackDnsServer nameServer;

    private static MailTransfer transfer;

    /**
     * Direct delivery settings: the name server and the SMTP port point at
     * servers on loopback ports.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        registry = TypedRegistry.install();
        new MailInitializer();
        exchanger = new LoopbackSmtpServer();
        nameServer = new LoopbackDnsServer("localhost");
        transfer = (MailTransfer) ((TransferManager) registry.service(TransferManager.class)).getTransfer("");
        IniFile ini = new IniFile(PMConf.getLogDir() + "mailtransfer.ini");
        ini.setValue("transfer", "delivery", 1);
        ini.setValue("smtp", "port", exchanger.getPort());
        ini.setValue("smtp", "dns", nameServer.getAddress());
        ini.saveFile();
        transfer.refresh();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        exchanger.close();
        nameServer.close();
    }

    private static File message() throws Exception
    {
        File file = File.createTempFile("queued", null, new File(PMConf.getUserDir()));
        FileWriter out = new FileWriter(file);
        out.write("From: user@example.org\r\nTo: someone@localhost\r\nSubject: direct\r\n\r\nhello exchanger\r\n");
        out.close();
        return file;
    }

    @Test
    public void directTransferSendsToTheExchangerOfTheDomain() throws Exception
    {
        MailSender sender = MailSender.createSender();
        assertTrue(sender instanceof DirectSender);
        assertTrue(sender.isAvailable());

        HashMap failed = new HashMap();
        ArrayList rcpts = new ArrayList(Arrays.asList(new String[] {"someone@localhost"}));
        ArrayList sent = sender.sendQueued(message(), "user@example.org", rcpts, failed);

        assertEquals(rcpts, sent);
        assertTrue(failed.isEmpty());
        assertTrue(nameServer.queries > 0);
        synchronized (exchanger)
        {
            assertTrue(exchanger.recipients.contains("<someone@localhost>"));
            assertTrue(((String) exchanger.messages.get(exchanger.messages.size() - 1)).contains("hello exchanger"));
        }
    }

    @Test
    public void domainWhoseNameServerFailsFailsItsRecipientsOnly() throws Exception
    {
        HashMap failed = new HashMap();
        ArrayList rcpts = new ArrayList(Arrays.asList(new String[] {
            "someone@localhost", "nobody@broken.example", "else@broken.example"}));
        ArrayList sent = new DirectSender().sendQueued(message(), "user@example.org", rcpts, failed);

        assertEquals(Arrays.asList(new String[] {"someone@localhost"}), sent);
        assertEquals(2, failed.size());
        assertTrue(failed.containsKey("nobody@broken.example"));
        assertTrue(failed.containsKey("else@broken.example"));
    }

    @Test
    public void exchangerRefusingOneRecipientFailsThatOneOnly() throws Exception
    {
        exchanger.refused.add("<nobody@localhost>");
        HashMap failed = new HashMap();
        ArrayList rcpts = new ArrayList(Arrays.asList(new String[] {"someone@localhost", "nobody@localhost"}));
        ArrayList sent = new DirectSender().sendQueued(message(), "user@example.org", rcpts, failed);

        assertEquals(Arrays.asList(new String[] {"someone@localhost"}), sent);
        assertEquals(1, failed.size());
        assertTrue(failed.containsKey("nobody@localhost"));
    }

    @Test
    public void recipientsAreSplitByDomain()
    {
        LinkedHashMap lists = DirectSender.byDomain(new ArrayList(Arrays.asList(new String[] {
            "a@one.example", "b@Two.example", "c@one.example"})));
        assertEquals(Arrays.asList(new String[] {"one.example", "two.example"}), new ArrayList(lists.keySet()));
        assertEquals(Arrays.asList(new String[] {"a@one.example", "c@one.example"}),
            ((RecipientList) lists.get("one.example")).getRecipients());
    }

    @Test
    public void listOfADomainWithoutControlFileListsItsRecipients()
    {
        LinkedHashMap lists = DirectSender.byDomain(new ArrayList(Arrays.asList(new String[] {"a@one.example"})));
        assertTrue(lists.get("one.example").toString().contains("a@one.example"));
    }

    @Test
    public void withoutNameServerDirectDeliveryIsNotAvailable() throws Exception
    {
        ArrayList servers = new ArrayList(transfer.getNameServers());
        transfer.getNameServers().clear();
        try
        {
            assertFalse(new DirectSender().isAvailable());
        }
        finally
        {
            transfer.getNameServers().addAll(servers);
        }
    }
}
