package qlc.postmaster.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.framework.plus.Mail;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;

public class MailSenderTest
{
    private static ServerSocket gateway;

    /** What the gateway received on each connection. */
    private static final List received = new ArrayList();

    private static MailSender sender;

    /**
     * A gateway on a loopback port: greets, answers the (empty) greeting of
     * the sender, and acknowledges whatever the sender writes.
     */
    private static void startGateway() throws Exception
    {
        gateway = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread()
        {
            public void run()
            {
                while (!gateway.isClosed())
                {
                    try (Socket socket = gateway.accept())
                    {
                        OutputStream out = socket.getOutputStream();
                        out.write("220 gateway\r\n250 ready\r\n".getBytes());
                        out.flush();
                        InputStream in = socket.getInputStream();
                        byte[] buffer = new byte[1024];
                        int n = in.read(buffer);
                        synchronized (received)
                        {
                            received.add(n > 0 ? new String(buffer, 0, n) : "");
                        }
                        out.write("250 sent\r\n".getBytes());
                        out.flush();
                        in.read(buffer);
                    }
                    catch (Exception e)
                    {
                        // the next connection is taken
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The registry with a store holding the logged-in local user, and the
     * sender made without starting its thread. The settings are read from the
     * prefs file whose section and key texts are hidden (empty): the host
     * reads empty, which is this machine, and the port does not read as a
     * number, so the test sets the port the gateway listens on.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        TypedRegistry registry = TypedRegistry.install();
        MailStore store = (MailStore) registry.service(MailStore.class);
        store.load();
        MailRule user = new MailRule();
        user.setName("wri.ter");
        user.setLogged(true);
        store.addAccount(user);
        startGateway();

        // the send limits as the SMS services page sets them (the gateway's
        // feature list reads them when it is first loaded)
        PostmasterConfig.setTitleText("5");
        PostmasterConfig.setSubtitleText("10");

        MailSender.bypassed = true;
        sender = MailSender.getInstance();
        MailSender.bypassed = false;
        sender.refreshSettings();
        Field port = MailSender.class.getDeclaredField("port");
        port.setAccessible(true);
        port.setInt(sender, gateway.getLocalPort());
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        gateway.close();
    }

    /** One queued item as the sender's thread handles it. */
    private static void process(Mail mail) throws Exception
    {
        mail.load();
        Method processMail = MailSender.class.getDeclaredMethod("processMail", Mail.class);
        processMail.setAccessible(true);
        processMail.invoke(sender, mail);
    }

    /**
     * A queued item of a local user: the control and message file names are
     * the same (their extensions are hidden), so one file is both; its
     * control properties name the sender (hidden key) and the recipient.
     */
    @Test
    public void queuedItemOfLocalUserIsSentToTheGateway() throws Exception
    {
        File item = new File(PMConf.getSysDir() + "item" + System.nanoTime());
        FileWriter out = new FileWriter(item);
        out.write(": wri.ter@\r\nTo: 5551234.sms\r\n");
        out.close();

        process(new Mail(item.getPath()));

        boolean sent = false;
        synchronized (received)
        {
            for (int i = 0; i < received.size(); i++)
            {
                String line = (String) received.get(i);
                sent |= line.startsWith("5551234\t") && line.contains("wri.ter@");
            }
        }
        assertTrue(sent);
        assertFalse(item.exists());
    }

    /** A language table without the key: the text is empty. */
    @Test
    public void absentLanguageTextIsEmpty() throws Exception
    {
        Field messages = MailSender.class.getDeclaredField("messages");
        messages.setAccessible(true);
        messages.set(null, new Hashtable());
        assertEquals("", sender.lookupText("absent"));
    }

    /** The started thread ends within the second stopThread gives it (on a port it cannot reach, so it sends nothing). */
    @Test
    public void stopThreadEndsTheSenderThread() throws Exception
    {
        Field port = MailSender.class.getDeclaredField("port");
        port.setAccessible(true);
        int gatewayPort = port.getInt(sender);
        port.setInt(sender, -1);
        sender.startThread();
        sender.stopThread();
        port.setInt(sender, gatewayPort);
        assertFalse(sender.isAlive());
    }

    /** An item of a local user first, as the sender's thread takes them in a row. */
    @Test
    public void queuedItemOfUnknownSenderIsDroppedUnsent() throws Exception
    {
        File local = new File(PMConf.getSysDir() + "item" + System.nanoTime());
        FileWriter out = new FileWriter(local);
        out.write(": wri.ter@\r\nTo: 5551234.sms\r\n");
        out.close();
        process(new Mail(local.getPath()));

        int before;
        synchronized (received)
        {
            before = received.size();
        }
        File item = new File(PMConf.getSysDir() + "item" + System.nanoTime());
        out = new FileWriter(item);
        out.write(": some.one@\r\nTo: 5551234.sms\r\n");
        out.close();

        process(new Mail(item.getPath()));

        synchronized (received)
        {
            assertTrue(received.size() == before);
        }
        assertFalse(item.exists());
    }
}
