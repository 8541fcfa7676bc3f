package qlc.postmaster.ber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.BitSet;

import org.junit.Test;

public class CodecBaseTest {

    private static int[] bytes(CodecBase value) throws IOException {
        CharArrayWriter out = new CharArrayWriter();
        value.writeTo(out);
        char[] chars = out.toCharArray();
        int[] result = new int[chars.length];
        for (int i = 0; i < chars.length; i++) {
            result[i] = chars[i];
        }
        return result;
    }

    private static char[] chars(int... b) {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = (char) b[i];
        }
        return c;
    }

    /** decodes the whole input and checks that the count of bytes read matches it */
    private static CodecBase decode(int... b) throws IOException {
        int[] count = new int[1];
        CodecBase value = CodecBase.decode(null, new CharArrayReader(chars(b)), count);
        assertEquals(b.length, count[0]);
        return value;
    }

    private static CodecBase roundTrip(CodecBase value, int... expected) throws IOException {
        assertArrayEquals(expected, bytes(value));
        return decode(expected);
    }

    @Test
    public void integersAndEnumeratedRoundTrip() throws IOException {
        assertEquals(0, ((TwoCode) roundTrip(new TwoCode(0), 2, 1, 0)).getValue());
        assertEquals(127, ((TwoCode) roundTrip(new TwoCode(127), 2, 1, 0x7f)).getValue());
        assertEquals(128, ((TwoCode) roundTrip(new TwoCode(128), 2, 2, 0, 0x80)).getValue());
        assertEquals(256, ((TwoCode) roundTrip(new TwoCode(256), 2, 2, 1, 0)).getValue());
        assertEquals(-1, ((TwoCode) roundTrip(new TwoCode(-1), 2, 1, 0xff)).getValue());
        assertEquals(-128, ((TwoCode) roundTrip(new TwoCode(-128), 2, 1, 0x80)).getValue());
        assertEquals(-129, ((TwoCode) roundTrip(new TwoCode(-129), 2, 2, 0xff, 0x7f)).getValue());
        assertEquals(Integer.MAX_VALUE,
            ((TwoCode) roundTrip(new TwoCode(Integer.MAX_VALUE), 2, 4, 0x7f, 0xff, 0xff, 0xff)).getValue());
        assertEquals(Integer.MIN_VALUE,
            ((TwoCode) roundTrip(new TwoCode(Integer.MIN_VALUE), 2, 4, 0x80, 0, 0, 0)).getValue());

        CodecBase enumerated = roundTrip(new TenCode(53), 10, 1, 53);
        assertTrue(enumerated instanceof TenCode);
        assertEquals(53, ((TenCode) enumerated).getValue());
    }

    @Test
    public void simpleValuesRoundTrip() throws IOException {
        assertTrue(roundTrip(new FiveCode(), 5, 0) instanceof FiveCode);

        assertTrue(((PdfBoolean) roundTrip(new PdfBoolean(true), 1, 1, 0xff)).getValue());
        assertFalse(((PdfBoolean) roundTrip(new PdfBoolean(false), 1, 1, 0)).getValue());

        // 1.2.840.113549: the first two in one group, 840 and 113549 in groups of seven bits
        GroupCode oid = (GroupCode) roundTrip(new GroupCode(new int[] {1, 2, 840, 113549}),
            6, 6, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d);
        assertArrayEquals(new int[] {1, 2, 840, 113549}, oid.getValues());
        assertArrayEquals(new int[] {2, 100, 3},
            ((GroupCode) roundTrip(new GroupCode(new int[] {2, 100, 3}), 6, 3, 0x81, 0x34, 3)).getValues());

        OctetString os = (OctetString) roundTrip(new OctetString(new byte[] {'a', 0, (byte) 0x80, (byte) 0xff}),
            4, 4, 'a', 0, 0x80, 0xff);
        assertArrayEquals(new byte[] {'a', 0, (byte) 0x80, (byte) 0xff}, os.getData());
        // an empty octet string decodes without data
        assertNull(((OctetString) roundTrip(new OctetString(new byte[0]), 4, 0)).getData());
        assertArrayEquals(new byte[] {3, 4}, new OctetString(new byte[] {1, 2, 3, 4, 5}, 2, 4).getData());

        assertEquals(0.0f, realOf(roundTrip(new RealValue(0.0f), 9, 0)), 0f);
        assertEquals(RealValue.POSITIVE_INFINITY, realOf(roundTrip(new RealValue(RealValue.POSITIVE_INFINITY), 9, 1, 0x40)), 0f);
        assertEquals(RealValue.NEGATIVE_INFINITY, realOf(roundTrip(new RealValue(RealValue.NEGATIVE_INFINITY), 9, 1, 0x41)), 0f);
        assertEquals(0.0f, realOf(decode(9, 0)), 0f);
        // binary form: mantissa 3, base 2, exponent 1 -> 6; negative sign, exponent -1 -> -1.5
        assertEquals(6.0f, realOf(decode(9, 3, 0x80, 0x01, 0x03)), 0f);
        assertEquals(-1.5f, realOf(decode(9, 3, 0xc0, 0xff, 0x03)), 0f);
        // base 16, two exponent bytes: 1 * 16^2
        assertEquals(256.0f, realOf(decode(9, 4, 0xa1, 0x00, 0x02, 0x01)), 0f);
        try {
            decode(9, 2, 0x03, 0x31);
            fail("a decimal REAL is not read");
        } catch (IOException expected) {
        }
    }

    // the value as the REAL prints it
    private static float realOf(CodecBase value) {
        return Float.parseFloat(value.toString());
    }

    @Test
    public void bitStringRoundTrip() throws IOException {
        // five bits 10100: three unused bits in the last byte
        BitStringNode five = (BitStringNode) decode(3, 2, 3, 0xa0);
        assertEquals(5, five.getLength());
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(2);
        assertEquals(bits, five.getBits());
        assertArrayEquals(new int[] {3, 2, 3, 0xa0}, bytes(five));

        // whole bytes: no unused bits
        BitStringNode sixteen = (BitStringNode) decode(3, 3, 0, 0xff, 0x01);
        assertEquals(16, sixteen.getLength());
        assertArrayEquals(new int[] {3, 3, 0, 0xff, 0x01}, bytes(sixteen));

        // constructed form: the segments are joined
        BitStringNode joined = (BitStringNode) decode(0x23, 8, 3, 2, 0, 0xf0, 3, 2, 4, 0xa0);
        assertEquals(12, joined.getLength());
        assertTrue(joined.getBits().get(3) && !joined.getBits().get(4) && joined.getBits().get(8) && !joined.getBits().get(9));
        assertArrayEquals(new int[] {3, 3, 4, 0xf0, 0xa0}, bytes(joined));

        try {
            decode(3, 2, 8, 0);
            fail("more than seven unused bits");
        } catch (IOException expected) {
        }
    }

    @Test
    public void constructedValuesRoundTrip() throws IOException {
        PdfArray seq = new PdfArray();
        seq.add(new TwoCode(5));
        seq.add(new OctetString(new byte[] {'x'}));
        PdfDictionary set = new PdfDictionary();
        set.add(new PdfBoolean(true));
        seq.add(set);
        seq.add(new TaggedValue(0x87, new OctetString(new byte[] {'c', 'n'}), true));
        PdfArray inner = new PdfArray();
        inner.add(new TwoCode(1));
        seq.add(new TaggedValue(0x61, inner, true));
        seq.add(new TaggedValue(3, new OctetString(new byte[] {'z'}), false));

        PdfArray back = (PdfArray) roundTrip(seq,
            0x30, 23,
            2, 1, 5,
            4, 1, 'x',
            0x31, 3, 1, 1, 0xff,
            0x87, 2, 'c', 'n',
            0x61, 3, 2, 1, 1,
            0x83, 1, 'z');
        assertEquals(6, back.size());
        assertEquals(5, ((TwoCode) back.get(0)).getValue());
        assertArrayEquals(new byte[] {'x'}, ((OctetString) back.get(1)).getData());
        PdfDictionary backSet = (PdfDictionary) back.get(2);
        assertEquals(0x31, backSet.typeCode());
        assertTrue(((PdfBoolean) backSet.get(0)).getValue());

        TaggedValue present = (TaggedValue) back.get(3);
        assertEquals(0x87, present.getTag());
        assertEquals(-1, present.typeCode());
        assertArrayEquals(new byte[] {'c', 'n'}, ((OctetString) present.getInner()).getData());
        TaggedValue app = (TaggedValue) back.get(4);
        assertEquals(0x61, app.getTag());
        assertEquals(1, ((TwoCode) ((PdfArray) app.getInner()).get(0)).getValue());
        assertEquals(0x83, ((TaggedValue) back.get(5)).getTag());
    }

    @Test
    public void lengthForms() throws IOException {
        // short form
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, ((OctetString) decode(4, 5, 1, 2, 3, 4, 5)).getData());

        // long form: 300 bytes take two length bytes; 128 takes one
        byte[] big = new byte[300];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        int[] head = bytes(new OctetString(big));
        assertEquals(304, head.length);
        assertArrayEquals(new int[] {4, 0x82, 0x01, 0x2c}, java.util.Arrays.copyOf(head, 4));
        assertArrayEquals(big, ((OctetString) decode(head)).getData());
        int[] mid = bytes(new OctetString(new byte[128]));
        assertArrayEquals(new int[] {4, 0x81, 0x80}, java.util.Arrays.copyOf(mid, 3));
        assertEquals(128, ((OctetString) decode(mid)).getData().length);
        // a long form with a needless leading zero is read as well
        assertEquals(7, ((TwoCode) decode(2, 0x82, 0, 1, 7)).getValue());

        // indefinite: values up to the end-of-contents marker
        PdfArray seq = (PdfArray) CodecBase.decode(null,
            new CharArrayReader(chars(0x30, 0x80, 2, 1, 9, 1, 1, 0, 0, 0)), new int[1]);
        assertEquals(2, seq.size());
        assertEquals(9, ((TwoCode) seq.get(0)).getValue());
        OctetString joined = (OctetString) CodecBase.decode(null,
            new CharArrayReader(chars(0x24, 0x80, 4, 2, 'a', 'b', 4, 1, 'c', 0, 0)), new int[1]);
        assertArrayEquals(new byte[] {'a', 'b', 'c'}, joined.getData());
        // indefinite values inside a definite one: their segments and end markers are counted
        PdfArray outer = (PdfArray) decode(0x30, 14, 0x24, 0x80, 4, 1, 'a', 0, 0, 0x30, 0x80, 2, 1, 7, 0, 0);
        assertEquals(7, ((TwoCode) ((PdfArray) outer.get(1)).get(0)).getValue());
        int[] count = new int[1];
        assertEquals(-1, CodecBase.readLength(new CharArrayReader(chars(0x80)), count));
        assertEquals(1, count[0]);
        assertNull(CodecBase.decode(null, new CharArrayReader(chars(0, 0)), new int[1]));
    }

    @Test
    public void truncatedInputFails() throws IOException {
        int[][] cut = {
            {},                     // nothing at all
            {0x30},                 // no length
            {4, 0x82, 1},           // long length cut short
            {4, 5, 'a', 'b'},       // contents cut short
            {2, 2, 1},              // integer cut short
            {0x30, 6, 2, 1, 5},     // sequence cut short
            {0x30, 0x80, 2, 1, 5},  // indefinite sequence without its end
            {3, 3, 0, 0xff},        // bit string cut short
            {6, 2, 0x2a, 0x86},     // object identifier cut in a group
        };
        for (int i = 0; i < cut.length; i++) {
            try {
                CodecBase.decode(null, new CharArrayReader(chars(cut[i])), new int[1]);
                fail("input " + i + " is cut short");
            } catch (IOException expected) {
            }
        }
        try {
            CodecBase.decode(null, new CharArrayReader(chars(4, 0x85, 1, 1, 1, 1, 1)), new int[1]);
            fail("a length of five bytes");
        } catch (IOException expected) {
        }
    }
}
