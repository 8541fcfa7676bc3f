/*
 * Holds a session counter, header and body bytes, keys and a signature. It converts to a BER value
 * tagged 97 that wraps a sequence of session, header and body, and converts back from one.
 * Encoding writes only those three fields. Decoding reads back only the session value and leaves
 * header, body, keys and signature untouched. The copy constructor deep-copies every field, so all
 * of them must be non-null in the source.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TenCode;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.TaggedValue;

public class Frame3 {
/*          Encoded as tag 0x61 wrapping a sequence of
                        session, header and body
*/
    public    Counter        session = new Counter();
    public    byte []        header;
    public    byte []        body;
    public    OctetSequenceList    keys = null;
    public    byte []        signature = null;

    public    Frame3(Frame3 s) {
        session = new Counter(s.session);
        header = new byte [s.header.length];
        System.arraycopy(s.header, 0, header, 0, s.header.length);
        body = new byte [s.body.length];
        System.arraycopy(s.body, 0, body, 0, s.body.length);
        keys = new OctetSequenceList(s.keys);
        signature = new byte [s.signature.length];
        System.arraycopy(s.signature, 0, signature, 0, s.signature.length);
    }
    public    Frame3() {
    }

    public    CodecBase        toMessage() {
        TenCode    l_session;
        OctetString    l_header;
        OctetString    l_body;
        PdfArray    inner = new PdfArray();

        // session.value becomes a TenCode element at index 0, and fromMessage reads it back from
        // that same index.
        l_session = new TenCode(session.value);
        l_header = new OctetString(header);
        l_body = new OctetString(body);
        inner.add(l_session);
        inner.add(l_header);
        inner.add(l_body);

        // 97 is 0x61, the tag named in the class comment.
        TaggedValue    tagged = new TaggedValue(97, inner, true);

        return tagged;
    }

    public    void        fromMessage(CodecBase p_message) {
        TaggedValue    z_tagged = (TaggedValue) p_message;
        PdfArray    z_inner = (PdfArray) z_tagged.getInner();
        // Only index 0 of the inner sequence is read, so the header and body bytes in the message
        // are ignored here.
        TenCode    l_session = (TenCode) z_inner.get(0);

        session.value = l_session.getValue();
        // This prints only when PMConf.debugEnabled is set.
        if (PMConf.debugEnabled) System.out.println(xorDecode("") + session.value);
    }

    /**
     * Returns the key character for a position by cycling through five values, so index 7 uses the
     * same value as index 2.
     */
    private static char keyAt(int index) {
        switch (index % 5) {
            case 0: return 0x67;
            case 1: return 0x76;
            case 2: return 0x6e;
            case 3: return 0x04;
            default: return 0x1d;
        }
    }

    /** reverses the XOR obfuscation of embedded strings */
    private static String xorDecode(String x1) {
        // An empty input comes back as is. Otherwise each character is XORed with keyAt of its
        // index, and applying the same XOR again restores the input.
        if (x1.length() == 0) return x1;
        char    chars[] = x1.toCharArray();
        int    length = chars.length;

        // After the empty check, length is at least 1, so the bound is simply length.
        for( int i = 0; i < (length >  1 ? length : 1); ++i ) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
            }

        return new String(chars);
    }
}
