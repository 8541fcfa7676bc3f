package qlc.postmaster.search;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qlc.postmaster.asn.types.Message2;
import qlc.postmaster.asn.types.QTable;
import qlc.postmaster.asn.types.SubscribeRequest;
import qlc.postmaster.asn.types.UnionPayload;

public class EntrySearchTest {

    @Before
    public void fill() {
        EntrySearch.clearEntries();
        EntrySearch.addEntry("Alice", "alice@example.test");
        EntrySearch.addEntry("Bob", "bob@example.test");
        EntrySearch.addEntry("Carol", "carol@example.org");
    }

    @After
    public void clear() {
        EntrySearch.clearEntries();
    }

    // the attribute names the back end knows are hidden; the empty name is the one they decode to
    private static Message2 substrings(String initial, String any, String last) {
        Message2 m = new Message2();
        m.kind = Message2.TYPE_4;
        m.handshake = new SubscribeRequest();
        m.handshake.topicName = new byte[0];
        UnionPayload u = new UnionPayload();
        if (initial != null) u.stringValue = initial.getBytes();
        if (any != null) u.bytesValue = any.getBytes();
        if (last != null) u.referenceValue = last.getBytes();
        m.handshake.filters.addElement(u);
        return m;
    }

    private static String names(Vector found) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < found.size(); i++) {
            sb.append(((CommaList) found.elementAt(i)).rawList).append(' ');
        }
        return sb.toString().trim();
    }

    private static Vector search(Message2 filter) {
        return RecordStoreProxy.getInstance().queryRecords("", 2, filter, false, new Vector());
    }

    @Test
    public void filtersSelectEntries() {
        Message2 present = new Message2();
        present.kind = Message2.TYPE_7;
        present.message = "mail".getBytes();
        assertEquals("Alice Bob Carol", names(search(present)));

        assertEquals("Bob", names(search(substrings(null, "OB@", null))));
        assertEquals("Alice", names(search(substrings("ali", null, null))));
        assertEquals("Carol", names(search(substrings(null, null, ".org"))));

        Message2 not = new Message2();
        not.kind = Message2.TYPE_2;
        not.wrapped = substrings(null, null, ".test");
        assertEquals("Carol", names(search(not)));

        Message2 and = new Message2();
        and.kind = Message2.TYPE_0;
        and.hello = new QTable();
        Message2 a = substrings(null, "o", null);
        Message2 b = substrings(null, null, ".test");
        and.hello.put(a, a);
        and.hello.put(b, b);
        assertEquals("Bob", names(search(and)));
    }
}
