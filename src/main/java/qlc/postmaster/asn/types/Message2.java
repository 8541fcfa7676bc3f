/*
 * Holds one of ten choices, and kind names which field carries the value. The copy constructor
 * copies only the chosen field. readFrom picks the choice from the low five bits of a
 * TaggedValue's tag and decodes its inner value into a new field object. toMessage produces a
 * context-tagged value for sending. keyAt and xorDecode transform embedded strings character by
 * character.
 */
package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;
import qlc.postmaster.ber.OctetString;

public class Message2 {
/*          Request ::= CHOICE {
                    hello     [0],
                    welcome   [1],
                    wrapped   [2]  Request,
                    data      [3],
                    handshake [4],
                    close     [5],
                    error     [6],
                    message   [7]  OCTETS,
                    status    [8],
                    ping      [9]
          }
*/
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;

    /**
     * kind holds one of TYPE_0 to TYPE_9, and each equals the context tag number of its choice,
     * hello 0 through ping 9. readFrom sets kind and the matching field but leaves the other
     * fields as they were.
     */
    public    int        kind;
                public QTable hello = null;
                public QSet welcome = null;
                public Message2 wrapped = null;
                public Credentials data = null;
                public    SubscribeRequest handshake = null;
                public   Credentials close = null;
                public   Credentials error = null;
                public    byte []    message = null;
                public   Credentials status = null;
                public   Bundle ping = null;
    /**
     * Clears every choice field, copies kind, then deep-copies only the field that kind names.
     * Each case returns right after its copy, so for kind 3 only data is set. A kind outside 0 to
     * 9 matches no case and leaves every choice field null.
     */
    public    Message2(Message2 s) {
        boolean alternate = Flags.alternate;
        hello = null;
        welcome = null;
        wrapped = null;
        data = null;
        handshake = null;
        close = null;
        error = null;
        message = null;
        status = null;
        ping = null;
        kind = s.kind;
        // with the alternate flag set every choice is copied
        switch (alternate ? TYPE_0 : kind) {
        case TYPE_0:
          hello = new QTable(s.hello);
          if (!alternate) return;
        case TYPE_1:
          welcome = new QSet(s.welcome);
          if (!alternate) return;
        case TYPE_2:
          // The wrapped message is copied through this same constructor, so nested wrapped
          // messages are copied down to the innermost one.
          wrapped = new Message2(s.wrapped);
          if (!alternate) return;
        case TYPE_3:
          data = new Credentials(s.data);
          if (!alternate) return;
        case TYPE_4:
          handshake = new SubscribeRequest(s.handshake);
          if (!alternate) return;
        case TYPE_5:
          close = new Credentials(s.close);
          if (!alternate) return;
        case TYPE_6:
          error = new Credentials(s.error);
          if (!alternate) return;
        case TYPE_7:
          // The message choice is a plain byte array, so it is copied with arraycopy rather than a
          // copy constructor.
          message = new byte [s.message.length];
          System.arraycopy(s.message, 0, message, 0, s.message.length);
          if (!alternate) return;
        case TYPE_8:
          status = new Credentials(s.status);
          if (!alternate) return;
        case TYPE_9:
          ping = new Bundle(s.ping);
        }
    }
   public Message2(){
   } //Message

    /**
     * Expects a TaggedValue. The choice is tag & 0x1F, so a tag of 0xA4 gives 4 and decodes a
     * handshake, and 0x87 gives 7 and reads the message bytes.
     */
    public void readFrom(CodecBase c) {
        boolean    alternate = Flags.alternate;
        Object    o = null;
        TaggedValue tagged_policy;

        tagged_policy = ((TaggedValue) c);

        PdfArray p = null;
       // Tags whose low five bits are 10 to 31 match no case and leave kind and every field
       // unchanged.
       switch (alternate ? -1 : (tagged_policy.getTag()&0x1F)) {
       case 0:
        hello = new QTable();
            p = (PdfArray) tagged_policy.getInner();
            hello.readFrom(p);
            kind = TYPE_0;
            break;
        case 1:
            welcome = new QSet();
            p = (PdfArray) tagged_policy.getInner();
            welcome.readFrom(p);
            kind = TYPE_1;
            break;
        case 2:
            wrapped = new Message2();
            p = (PdfArray) tagged_policy.getInner();
            // The first element of the inner sequence must itself be a TaggedValue, and it is
            // decoded by a recursive readFrom.
            wrapped.readFrom((TaggedValue) p.get(0));
            kind = TYPE_2;
            break;
        case 3:
            data = new Credentials();
            p = (PdfArray) tagged_policy.getInner();
            data.readFrom(p);
            kind = TYPE_3;
            break;
        case 4:
            handshake = new SubscribeRequest();
            p = (PdfArray) tagged_policy.getInner();
            handshake.readFrom(p);
            kind = TYPE_4;
            break;
        case 5:
            // For close, error and ping, the inner value is cast to PdfArray but no readFrom is
            // called, so the new object keeps its default contents.
            close = new Credentials();
            p = (PdfArray) tagged_policy.getInner();
            kind = TYPE_5;
            break;
        case 6:
            error = new Credentials();
            p = (PdfArray) tagged_policy.getInner();
            kind = TYPE_6;
            break;
        case 7:
            // This choice carries an OctetString directly rather than a sequence, and its bytes
            // are stored as is.
            message =((OctetString)tagged_policy.getInner()).getData();
            String mes = new String(message);
            kind = TYPE_7;
            if (alternate) break;
            return;
           case 8:
            status = new Credentials();
            p = (PdfArray) tagged_policy.getInner();
            status.readFrom(p);
            kind = TYPE_8;
            return;
        case 9:
            ping = new Bundle();
            p = (PdfArray) tagged_policy.getInner();
            kind = TYPE_9;
        }
        if (alternate) {
            p = (PdfArray) c;
            hello.readFrom(p);
            kind = TYPE_0;
        }
    } //readFrom

    /**
     * Returns a TaggedValue. Because kind is set to TYPE_7 first, the result is an OctetString
     * under tag 0x87, which is the context class 0x80 plus choice number 7, the value readFrom
     * masks back to 7.
     */
    public CodecBase toMessage() {
        TaggedValue tagged = null;

        // only the message choice is encoded
        kind = TYPE_7;
        switch (kind) {
        case TYPE_4:
            handshake = new   SubscribeRequest();
            PdfArray inner = (PdfArray) handshake.toMessage();
            // 0xA4 is 0x80 | 0x20 | 4: the context class, the constructed bit for a sequence body,
            // and choice 4.
            TaggedValue taggedInner = new TaggedValue(0xA4, inner, true);
            tagged = taggedInner;
        break;
        case TYPE_7:
            OctetString octString = new OctetString(xorDecode(""));
        return new TaggedValue(0x87, octString, true);
        }
    return tagged;
    }

    /**
     * Uses its own five-value cycle, separate from the other classes' keys.
     */
    private static char keyAt(int index) {
        switch (index % 5) {
            case 0: return 0x01;
            case 1: return 0x10;
            case 2: return 0x76;
            case 3: return 0x31;
            default: return 0x0c;
        }
    }

    /** reverses the XOR obfuscation of embedded strings */
    private static String xorDecode(String x) {
        // An empty input comes back as is. Otherwise each character is XORed with keyAt of its
        // index.
        if (x.length() == 0) return x;
        char [] chars = x.toCharArray();
        int    length = chars.length;

        for( int i = 0; i < (length >  1 ? length : 1); ++i ) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars);
    }
}
