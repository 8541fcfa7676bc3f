package qlc.postmaster.asn.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.util.Enumeration;

import org.junit.Test;

import qlc.postmaster.ber.CodecBase;

public class PacketTest {

    static char[] chars(int... b) {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = (char) b[i];
        }
        return c;
    }

    static Packet read(char[] message) throws Exception {
        CodecBase decoded = CodecBase.decode(null, new CharArrayReader(message), new int[1]);
        Packet packet = new Packet();
        packet.readResponse(decoded);
        return packet;
    }

    static char[] write(Packet packet) throws Exception {
        CharArrayWriter out = new CharArrayWriter();
        packet.writeTo(out);
        return out.toCharArray();
    }

    static final char[] BIND = chars(
        0x30, 0x10, 0x02, 0x01, 0x01,
        0x60, 0x0b, 0x02, 0x01, 0x03, 0x04, 0x04, 'c', 'n', '=', 'a', 0x80, 0x00);

    @Test
    public void bindRequestAndResponseRoundTrip() throws Exception {
        Packet bind = read(BIND);
        assertEquals(1, bind.code);
        assertEquals(MessageSet.TYPE_HANDSHAKE, bind.headers.state);
        assertEquals(3, bind.headers.handshake.version);
        assertArrayEquals("cn=a".getBytes(), bind.headers.handshake.label);
        assertEquals(Choice.STATE_IDLE, bind.headers.handshake.choice.state);
        assertArrayEquals(BIND, write(bind));

        Packet response = new Packet();
        response.code = 7;
        response.headers.state = MessageSet.TYPE_AUTH;
        response.headers.authentication = new Frame3();
        response.headers.authentication.session.value = 49;
        char[] bytes = write(response);
        assertArrayEquals(chars(0x30, 0x0c, 0x02, 0x01, 0x07,
            0x61, 0x07, 0x0a, 0x01, 49, 0x04, 0x00, 0x04, 0x00), bytes);
        Packet back = read(bytes);
        assertEquals(7, back.code);
        assertEquals(MessageSet.TYPE_AUTH, back.headers.state);
        assertEquals(49, back.headers.authentication.session.value);
    }

    @Test
    public void resultWithoutTrailerIsWrittenWithoutIt() throws Exception {
        Packet done = new Packet();
        done.code = 3;
        done.headers.state = MessageSet.TYPE_EXECUTE;
        done.headers.result = new ResultMessage();
        done.headers.result.header.value = 32;
        assertArrayEquals(chars(0x30, 0x0c, 0x02, 0x01, 0x03,
            0x65, 0x07, 0x0a, 0x01, 32, 0x04, 0x00, 0x04, 0x00), write(done));
    }

    // search for (cn=al*i*e) from "", whole subtree, at most 10 entries, attributes cn and mail
    static final char[] SEARCH = chars(
        0x30, 0x34, 0x02, 0x01, 0x02,
        0x63, 0x2f,
        0x04, 0x00,
        0x0a, 0x01, 0x02,
        0x0a, 0x01, 0x00,
        0x02, 0x01, 0x0a,
        0x02, 0x01, 0x00,
        0x01, 0x01, 0x00,
        0xa4, 0x10, 0x04, 0x02, 'c', 'n',
        0x30, 0x0a, 0x80, 0x02, 'a', 'l', 0x81, 0x01, 'i', 0x82, 0x01, 'e',
        0x30, 0x0a, 0x04, 0x02, 'c', 'n', 0x04, 0x04, 'm', 'a', 'i', 'l');

    @Test
    public void searchRequestRoundTrip() throws Exception {
        Packet search = read(SEARCH);
        assertEquals(2, search.code);
        assertEquals(MessageSet.TYPE_PARSE, search.headers.state);
        ConnectRequest request = search.headers.parse;
        assertEquals(0, request.baseObject.length);
        assertEquals(2, request.scope);
        assertEquals(0, request.derefAliases);
        assertEquals(10, request.sizeLimit);
        assertEquals(false, request.typesOnly);
        assertEquals(2, request.attributes.size());
        assertArrayEquals("mail".getBytes(), (byte[]) request.attributes.elementAt(1));

        Message2 filter = request.filter;
        assertEquals(Message2.TYPE_4, filter.kind);
        assertArrayEquals("cn".getBytes(), filter.handshake.topicName);
        assertEquals(3, filter.handshake.filters.size());
        UnionPayload initial = (UnionPayload) filter.handshake.filters.elementAt(0);
        UnionPayload any = (UnionPayload) filter.handshake.filters.elementAt(1);
        UnionPayload last = (UnionPayload) filter.handshake.filters.elementAt(2);
        assertArrayEquals("al".getBytes(), initial.stringValue);
        assertArrayEquals("i".getBytes(), any.bytesValue);
        assertArrayEquals("e".getBytes(), last.referenceValue);

        // written back, the request keeps its settings; its filter and attribute list are the
        // fixed ones the encoder writes (their names are hidden, so empty here)
        char[] back = write(search);
        assertArrayEquals(chars(
            0x30, 0x1e, 0x02, 0x01, 0x02, 0x63, 0x19,
            0x04, 0x00, 0x0a, 0x01, 0x02, 0x0a, 0x01, 0x00, 0x02, 0x01, 0x0a, 0x02, 0x01, 0x00, 0x01, 0x01, 0x00,
            0x87, 0x00, 0x30, 0x04, 0x04, 0x00, 0x04, 0x00), back);
    }

    @Test
    public void nestedFiltersAreRead() throws Exception {
        // (&(cn=x)(!(|(mail=*)(cn=y))))
        char[] message = chars(
            0x30, 0x36, 0x02, 0x01, 0x05,
            0x63, 0x31,
            0x04, 0x00, 0x0a, 0x01, 0x02, 0x0a, 0x01, 0x00, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00, 0x01, 0x01, 0x00,
            0xa0, 0x1c,
              0xa3, 0x07, 0x04, 0x02, 'c', 'n', 0x04, 0x01, 'x',
              0xa2, 0x11,
                0xa1, 0x0f,
                  0x87, 0x04, 'm', 'a', 'i', 'l',
                  0xa3, 0x07, 0x04, 0x02, 'c', 'n', 0x04, 0x01, 'y',
            0x30, 0x00);
        Message2 and = read(message).headers.parse.filter;
        assertEquals(Message2.TYPE_0, and.kind);
        assertEquals(2, and.hello.size());
        Message2 equality = null;
        Message2 not = null;
        for (Enumeration e = and.hello.elements(); e.hasMoreElements();) {
            Message2 m = (Message2) e.nextElement();
            if (m.kind == Message2.TYPE_3) equality = m;
            if (m.kind == Message2.TYPE_2) not = m;
        }
        assertNotNull(equality);
        assertArrayEquals("cn".getBytes(), equality.data.name);
        assertArrayEquals("x".getBytes(), equality.data.value);
        assertNotNull(not);
        Message2 or = not.wrapped;
        assertEquals(Message2.TYPE_1, or.kind);
        assertEquals(2, or.welcome.size());
        int present = 0;
        for (Enumeration e = or.welcome.elements(); e.hasMoreElements();) {
            Message2 m = (Message2) e.nextElement();
            if (m.kind == Message2.TYPE_7) {
                present++;
                assertArrayEquals("mail".getBytes(), m.message);
            }
        }
        assertEquals(1, present);
    }
}
