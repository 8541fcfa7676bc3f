package qlc.postmaster.asn.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.search.CommaList;
import qlc.postmaster.search.EntrySearch;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;

public class ClientWorkerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LDAPCore core;

    @After
    public void stop() {
        if (core != null) core.stop();
        EntrySearch.clearEntries();
    }

    static class Book extends Observable {
        void saved(Hashtable addressToName) {
            setChanged();
            notifyObservers(addressToName);
        }
    }

    private static void send(OutputStream out, char[] message) throws Exception {
        byte[] b = new byte[message.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) message[i];
        out.write(b);
        out.flush();
    }

    @Test
    public void bindAndSearchOverLoopback() throws Exception {
        // the address book tells the directory its entries
        Book book = new Book();
        book.addObserver((Observer) LDAPCore.getListener(""));
        Hashtable entries = new Hashtable();
        entries.put("alice@example.test", "Alice");
        entries.put("bob@example.test", "Bob");
        book.saved(entries);

        core = new LDAPCore(new File(tmp.getRoot(), "qsm.ini").getPath());
        core.start();
        assertTrue(core.isRunning());

        Socket socket = new Socket(InetAddress.getLoopbackAddress(), core.getPort());
        socket.setSoTimeout(10000);
        try {
            OutputStream out = socket.getOutputStream();
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1);

            send(out, PacketTest.BIND);
            Packet bound = new Packet();
            bound.readResponse(CodecBase.decode(null, in, new int[1]));
            assertEquals(1, bound.code);
            assertEquals(MessageSet.TYPE_AUTH, bound.headers.state);
            assertEquals(0, bound.headers.authentication.session.value);

            // (objectClass=*)
            send(out, PacketTest.chars(
                0x30, 0x25, 0x02, 0x01, 0x02,
                0x63, 0x20,
                0x04, 0x00, 0x0a, 0x01, 0x02, 0x0a, 0x01, 0x00, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00, 0x01, 0x01, 0x00,
                0x87, 0x0b, 'o', 'b', 'j', 'e', 'c', 't', 'C', 'l', 'a', 's', 's',
                0x30, 0x00));
            TreeSet names = new TreeSet();
            TreeSet addresses = new TreeSet();
            Packet reply;
            while (true) {
                reply = new Packet();
                Object entry = reply.readResponse(CodecBase.decode(null, in, new int[1]));
                assertEquals(2, reply.code);
                if (reply.headers.state != MessageSet.TYPE_RESULT) break;
                CommaList found = (CommaList) entry;
                names.add(found.rawList);
                // the attribute names are hidden: each entry's values come under the empty name
                addresses.add(found.get(""));
            }
            assertEquals(MessageSet.TYPE_EXECUTE, reply.headers.state);
            assertEquals("[Alice, Bob]", names.toString());
            assertEquals("[alice@example.test, bob@example.test]", addresses.toString());

            // unbind: the server closes the connection
            send(out, PacketTest.chars(0x30, 0x05, 0x02, 0x01, 0x03, 0x42, 0x00));
            assertEquals(-1, in.read());
        } finally {
            socket.close();
        }
    }
}
