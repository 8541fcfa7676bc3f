/*
 * Wraps a single CodecBase value and adds nothing to its encoding: decoding reads exactly one
 * inner value, and writeTo hands off to it, so the wrapper writes no tag or length of its own.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/*
 * FileName : SerialWrapper.java
 *
 */
public class SerialWrapper extends CodecBase {
    private CodecBase inner = null;

    public SerialWrapper(CodecBase set) {
        inner = set;
    }

    public SerialWrapper(ValueDecoder prot, Reader readerParam, int[] param)
        throws IOException {
        // Passes the caller's counter straight through, so bytes read by the inner value count as
        // the wrapper's.
        inner = CodecBase.decode(prot, readerParam, param);
    }

    public void writeTo(Writer set) throws IOException {
        inner.writeTo(set);
    }

    public int typeCode() {
        return -3;
    }

    @Override
    public String toString() {
        return decodeString("") + inner;
    }
    /**
     * Same position-keyed XOR scheme as in BitStringNode, with its own five keys.
     */
    private static String decodeString(String aString) {
        char[] ch = aString.toCharArray();
        int limit = ch.length;
        int offset = 0;
        for (offset = 0; offset < limit; offset++) {
            switch (offset % 5) {
                case 0:
                    ch[offset] = (char) (ch[offset] ^ 64);
                    break;
                case 1:
                    ch[offset] = (char) (ch[offset] ^ 121);
                    break;
                case 2:
                    ch[offset] = (char) (ch[offset] ^ 73);
                    break;
                case 3:
                    ch[offset] = (char) (ch[offset] ^ 97);
                    break;
                default:
                    ch[offset] = (char) (ch[offset] ^ 122);
                    break;
            }
        }
        return new String(ch);
    }
}
