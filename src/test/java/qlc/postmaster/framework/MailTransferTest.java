package qlc.postmaster.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.framework.schedule.KeyedAlarmEntry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.delivery.TypedRegistry;

/**
 * A transfer started by an alarm of the transfer manager fetches from a remote
 * mailbox: a POP3 server this test runs on a loopback port.
 */
public class MailTransferTest {

    private static TypedRegistry registry;

    @BeforeClass
    public static void installDir() throws Exception {
        registry = TypedRegistry.install();
    }

    /** The mail settings the bootstrap registers, with no mailbox yet. */
    @Before
    public void registerSettings() {
        registry.give(new MailSettings());
    }

    /** A POP3 server with an empty mailbox for one login; keeps the commands it is sent. */
    static class Pop3Server implements Runnable {
        final ServerSocket socket;
        final List commands = Collections.synchronizedList(new ArrayList());
        final CountDownLatch done = new CountDownLatch(1);

        Pop3Server() throws Exception {
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        }

        int getPort() {
            return socket.getLocalPort();
        }

        /** Serves one client in a daemon thread of its own. */
        void start() {
            Thread serverThread = new Thread(this);
            serverThread.setDaemon(true);
            serverThread.start();
        }

        /** Anna's mailbox on this server, enabled. */
        MailMessage mailbox() {
            MailMessage mailbox = new MailMessage();
            mailbox.setEnabled(true);
            mailbox.setHost("127.0.0.1");
            mailbox.setPort(getPort());
            mailbox.setUser("anna");
            mailbox.setPassword("secret");
            return mailbox;
        }

        public void run() {
            try {
                Socket s = socket.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.print("+OK ready\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line);
                    String cmd = line.toUpperCase();
                    if (cmd.startsWith("USER ")) {
                        out.print("+OK\r\n");
                    } else if (cmd.startsWith("PASS ")) {
                        out.print(line.substring(5).equals("secret") ? "+OK\r\n" : "-ERR denied\r\n");
                    } else if (cmd.equals("STAT")) {
                        out.print("+OK 0 0\r\n");
                    } else if (cmd.equals("NOOP")) {
                        out.print("+OK\r\n");
                    } else if (cmd.equals("QUIT")) {
                        out.print("+OK bye\r\n");
                        out.flush();
                        break;
                    } else {
                        out.print("-ERR\r\n");
                    }
                    out.flush();
                }
                s.close();
            } catch (java.net.SocketTimeoutException e) {
                // no client came
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                done.countDown();
            }
        }
    }

    @Test
    public void alarmDueSoonFetchesFromTheRemoteMailbox() throws Exception {
        Pop3Server server = new Pop3Server();
        server.start();

        TransferManager manager = new TransferManager();
        MailTransfer transfer = manager.mailTransfer;
        assertTrue(transfer.load());

        MailMessage mailbox = server.mailbox();
        mailbox.setRecipient("anna@localhost");
        // added to the registered settings, as the account editor adds it
        assertTrue(((MailSettings) registry.service(MailSettings.class)).addEntry(mailbox));

        // an alarm of the timetable, due in a second
        KeyedAlarmEntry alarm = new KeyedAlarmEntry(new Date(System.currentTimeMillis() + 1000), transfer, "", "soon");
        assertTrue(transfer.validate(alarm));
        assertFalse(server.commands.size() > 0);

        assertTrue(server.done.await(30, TimeUnit.SECONDS));
        List commands = new ArrayList(server.commands);
        int user = commands.indexOf("USER anna");
        int pass = commands.indexOf("PASS secret");
        int stat = commands.indexOf("STAT");
        int quit = commands.indexOf("QUIT");
        assertTrue(commands.toString(), user >= 0);
        assertTrue(commands.toString(), pass > user);
        assertTrue(commands.toString(), stat > pass);
        assertTrue(commands.toString(), quit > stat);
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        MailTransfer transfer = new TransferManager().mailTransfer;
        assertTrue(transfer.load());
        transfer.setHost("127.0.0.1");
        transfer.setPort(2525);
        transfer.setSslEnabled(true);
        transfer.setDirectDelivery(false);
        ArrayList domains = new ArrayList();
        domains.add("example.org");
        domains.add("example.net");
        transfer.setDomains(domains);
        assertTrue(transfer.save());

        MailTransfer other = new TransferManager().mailTransfer;
        assertTrue(other.load());
        assertEquals("127.0.0.1", other.getHost());
        assertEquals(2525, other.getPort());
        assertTrue(other.isSecure());
        assertTrue(other.isQueued());
        assertEquals(domains, other.getDomains());
    }

    @Test
    public void reportListsTheTransferSettings() throws Exception {
        TransferManager manager = new TransferManager();
        registry.give(manager);
        MailTransfer transfer = manager.mailTransfer;
        assertTrue(transfer.load());
        transfer.setUser("anna");
        StringWriter report = new StringWriter();

        assertTrue(transfer.writeReport(new PrintWriter(report)));
        assertTrue(report.toString(), Arrays.asList(report.toString().split("\\R")).contains("anna"));
    }

    @Test
    public void failedDialUpStopsTheRunBeforeAnyFetch() throws Exception {
        Pop3Server server = new Pop3Server();
        server.socket.setSoTimeout(2000);
        server.start();

        MailTransfer transfer = new TransferManager().mailTransfer;
        assertTrue(transfer.load());
        MailTransfer.getStore(transfer).addEntry(server.mailbox());
        // dial-up on, with a dial command that fails
        transfer.setConnectionStatus(2);
        ((qlc.postmaster.net.QLCDialer) MailTransfer.getConnection(transfer)).setCommand("false");

        transfer.runTransfer();

        assertFalse(transfer.isActive());
        assertFalse(transfer.isBusy());
        assertTrue(server.done.await(10, TimeUnit.SECONDS));
        assertTrue(server.commands.isEmpty());
    }
}
