package qlc.postmaster.asn.types;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.ValueDecoder;
import qlc.postmaster.search.CommaList;
import qlc.postmaster.search.RecordStoreProxy;

/** the protocol side of a connected client: reads its messages and
    answers bind and search requests from the directory
  */
public class Session2 implements ValueDecoder {
    public Reader in;
    public Writer out;

    public Session2(Connection2 connection) throws IOException {
        // one char per byte both ways
        in = new BufferedReader(new InputStreamReader(connection.socket.getInputStream(), StandardCharsets.ISO_8859_1));
        out = new BufferedWriter(new OutputStreamWriter(connection.socket.getOutputStream(), StandardCharsets.ISO_8859_1));
    }

    /** reads the next message; null when the client has gone or sent no message */
    public Packet readMessage() {
        try {
            int[] count = new int[1];
            CodecBase message = CodecBase.decode(this, in, count);
            Packet packet = new Packet();
            packet.readResponse(message);
            return packet;
        } catch (Exception e) {
            if (PMConf.debugEnabled) e.printStackTrace();
            return null;
        }
    }

    /** answers the message; false when the session is over */
    public boolean dispatch(Packet request) {
        if (request == null) return false;
        try {
            switch (request.headers.state) {
            case MessageSet.TYPE_HANDSHAKE: {
                Packet reply = new Packet();
                reply.code = request.code;
                reply.headers.state = MessageSet.TYPE_AUTH;
                reply.headers.authentication = new Frame3();
                reply.writeTo(out);
                break;
            }
            case MessageSet.TYPE_QUERY:
                return false;
            case MessageSet.TYPE_PARSE: {
                ConnectRequest search = request.headers.parse;
                Vector found = RecordStoreProxy.getInstance().queryRecords(new String(search.baseObject),
                        search.scope, search.filter, search.typesOnly, search.attributes);
                for (Enumeration e = found.elements(); e.hasMoreElements();) {
                    Packet reply = new Packet();
                    reply.code = request.code;
                    reply.headers.state = MessageSet.TYPE_RESULT;
                    reply.headers.bind = toEntry((CommaList) e.nextElement());
                    reply.writeTo(out);
                }
                Packet done = new Packet();
                done.code = request.code;
                done.headers.state = MessageSet.TYPE_EXECUTE;
                done.headers.result = new ResultMessage();
                done.headers.result.trailer = new OctetSequenceList();
                done.writeTo(out);
                break;
            }
            }
            return true;
        } catch (IOException e) {
            if (PMConf.debugEnabled) e.printStackTrace();
            return false;
        }
    }

    // one search result: named by the entry's list, an attribute for each of its keys
    private PublishRequest toEntry(CommaList entry) {
        PublishRequest found = new PublishRequest();
        found.objectName = entry.rawList.getBytes();
        for (Enumeration keys = entry.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            byte[] value = ((String) entry.get(key)).getBytes();
            MessageEntry attribute = new MessageEntry();
            attribute.type = key.getBytes();
            attribute.values.put(value, value);
            found.attributes.addElement(attribute);
        }
        return found;
    }
}
