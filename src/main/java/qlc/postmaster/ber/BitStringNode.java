/*
 * Decodes and encodes a BER bit string value, held as a BitSet plus an explicit bit count. The
 * primitive constructor unpacks content bytes most significant bit first and trims the unused bits
 * of the last byte. The constructed constructor decodes nested segments through CodecBase.decode,
 * checks each with asSegment, and joins them in order. writeTo repacks the bits into a primitive
 * encoding with tag 0x03, and toString shows them as signed byte values. Callers pass a
 * one-element int array, and the constructors add consumed byte counts to its first slot.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.BitSet;

import postmaster.client.PMConf;

/*
 * FileName : BitStringNode.java
 *
 */
public class BitStringNode extends CodecBase {
    /**
     * Bit i of the value sits at index i; positions at or beyond bitLength are not part of the
     * value.
     */
    private BitSet bits;
    /**
     * Number of meaningful bits, kept apart from the BitSet because BitSet.length() ignores
     * trailing clear bits.
     */
    private int bitLength;

    /**
     * Keeps the given set as-is; nothing here sets bitLength, so it stays at its default of 0.
     */
    public BitStringNode(BitSet set) {
        bits = set;
    }

    /**
     * Creates a new BitStringNode object from a constructed encoding.
     */
    public BitStringNode(ValueDecoder prot, Reader readerParam, int[] param)
        throws IOException {        
        // The code treats -1 as the indefinite form, and any other negative value is rejected
        // below.
        int totalLength = CodecBase.readLength(readerParam, param);
        bits = new BitSet();

        if (totalLength == -1) {
            // Indefinite length: append segments until the decoder returns null
            int[] localParam = new int[1];
            CodecBase cb = null;
            // Segments get their own counter so that their bytes are added to param only once,
            // after the loop.
            localParam[0] = 0;

            cb = CodecBase.decode(prot, readerParam, localParam);

            // Each pass appends one segment: the current bits are copied into a larger set, then
            // the segment's bits are placed after them; for example, 3 bits 101 followed by a
            // 2-bit segment 11 give 10111 with bitLength 5.
            while (cb != null) {
                BitStringNode segment = asSegment(cb, bitLength);
                BitSet source = segment.getBits();
                BitSet temp = new BitSet(bitLength + segment.getLength());
                int counter = 0;

                while (counter < bitLength) {
                    if (bits.get(counter)) {
                        temp.set(counter);
                    }
                    counter++;                                    
                }

                int counter2 = 0;
                while (counter2 < segment.getLength()) {
                    if (source.get(counter2)) {
                        // Segment bit i lands at index bitLength + i, because bitLength still
                        // holds the old length here.
                        temp.set(bitLength + counter2);
                    }
                    counter2++;
                }

                bits = temp;
                // bitLength is updated only after both copies, because both loops read the old
                // value.
                bitLength = bitLength + segment.getLength();

                cb = CodecBase.decode(prot, readerParam, localParam);
            }
            // The indefinite form adds what its segments actually consumed.
            param[0] += localParam[0];
            return;
        }

        if (totalLength < 0) {
            throw new IOException("invalid bit string length");
        }

        // The definite form counts the whole declared content at once, so the segment counters
        // below only track how many bytes remain.
        param[0] += totalLength;

        CodecBase cb2 = null;

        // The loop ends once the segments have used up the declared length; a segment that runs
        // past it drives totalLength negative, which also ends the loop.
        while (totalLength > 0) {
            int[] localParam2 = new int[1];
            localParam2[0] = 0;

            cb2 = CodecBase.decode(prot, readerParam, localParam2);

            // A null result appends nothing, but it must still have consumed bytes to pass the
            // check below.
            if (cb2 != null) {
                BitStringNode segment2 = asSegment(cb2, bitLength);
                BitSet source2 = segment2.getBits();
                BitSet temp2 = new BitSet(bitLength + segment2.getLength());
                int counter3 = 0;

                while (counter3 < bitLength) {
                    if (bits.get(counter3)) {
                        temp2.set(counter3);
                    }
                    counter3++;
                }

                int counter4 = 0;
                while (counter4 < segment2.getLength()) {
                    if (source2.get(counter4)) {
                        temp2.set(bitLength + counter4);
                    }
                    counter4++;
                }

                bits = temp2;
                bitLength = bitLength + segment2.getLength();
            }

            // Requiring progress keeps the loop from spinning forever on a segment that reads no
            // bytes.
            if (localParam2[0] <= 0) {
                throw new IOException("invalid bit string segment");
            }

            totalLength -= localParam2[0];
        }
    }

    /**
     * Creates a new BitStringNode object from a primitive encoding.
     */
    public BitStringNode(Reader readerParam, int[] param)
        throws IOException {
        // The shared counter is read before decoding and written back only at the end, and only
        // when PMConf.checked is set.
        int state = CodecBase.state;
        int totalBytes = CodecBase.readLength(readerParam, param);

        // At least one byte is needed for the unused-bits count, and the cap on the remaining
        // bytes keeps the bitLength product below from overflowing an int.
        if ((totalBytes < 1) || (totalBytes - 1 > Integer.MAX_VALUE / 8)) {
            throw new IOException("invalid bit string length");
        }

        // The first content byte holds the number of unused bits in the last byte
        int unused = readOctet(readerParam);
        // The unused-bits octet is counted here, apart from the data bytes.
        param[0]++;
        totalBytes--;

        // A byte can have only 0 to 7 unused bits, and an empty value may not claim any.
        if ((unused > 7) || ((totalBytes == 0) && (unused != 0))) {
            throw new IOException("invalid bit string unused bits");
        }

        // Example: 3 data bytes with 4 unused bits give (2 * 8) + (8 - 4) = 20 bits; no data bytes
        // give 0.
        bitLength = (totalBytes == 0) ? 0 : (((totalBytes - 1) * 8) + (8 - unused));
        bits = new BitSet();

        int sum = 0;
        int readByte2;
        int weight;

        // Every byte but the last contributes all 8 bits, read from weight 128 down to 1, so the
        // top bit gets the lowest index.
        for (int counter = 0; counter < totalBytes - 1; counter++) {
            readByte2 = readOctet(readerParam);
            weight = 128;

            for (int counter2 = 0; counter2 < 8; counter2++) {
                if ((readByte2 & weight) > 0) {
                    bits.set(sum);
                } else {
                    bits.clear(sum);
                }

                sum++;
                weight = weight / 2;
            }
        }

        if (totalBytes > 0) {
            readByte2 = readOctet(readerParam);
            weight = 128;

            // The last byte contributes only its top 8 - unused bits, and its low-order padding is
            // dropped.
            for (int counter2 = 0; counter2 < 8 - unused; counter2++) {
                if ((readByte2 & weight) > 0) {
                    bits.set(sum);
                } else {
                    bits.clear(sum);
                }

                sum++;
                weight = weight / 2;
            }
        }

        // totalBytes was already reduced by the unused-bits octet, so only data bytes are added
        // here.
        param[0] += totalBytes;

        if (PMConf.checked) {
            state++;
            CodecBase.state = state;
        }
    }

    /**
     * Writes a primitive encoding: the tag, one length value, the unused-bit count, then the
     * packed bits.
     */
    public void writeTo(Writer writerParam) throws IOException {
        writerParam.write(0x03);

        // Example: for bitLength 20, unused = (8 - 4) % 8 = 4 and totalBytes = 2 + 1 + 1 = 4,
        // which is the count byte plus 3 data bytes; for bitLength 16, unused is 0 and totalBytes
        // is 3.
        int unused = (8 - (bitLength % 8)) % 8;
        int totalBytes = (bitLength / 8) + 1;

        if (unused > 0) {
            totalBytes++;
        }

        // The length goes out as a single value, not in multi-byte form.
        writerParam.write(totalBytes);
        writerParam.write(unused);

        int readByte2;
        int weight;

        // Whole bytes are packed most significant bit first, mirroring the primitive constructor.
        for (int counter = 0; counter < (bitLength / 8); counter++) {
            readByte2 = 0;
            weight = 128;

            for (int counter2 = 0; counter2 < 8; counter2++) {
                if (bits.get((counter * 8) + counter2)) {
                    readByte2 += weight;
                }

                weight = weight / 2;
            }

            writerParam.write(readByte2);
        }

        // When bitLength is a multiple of 8 there is no partial byte to write.
        if (unused <= 0) {
            return;
        }

        readByte2 = 0;
        weight = 128;

        // The partial byte keeps its bits in the high positions and leaves the low unused ones
        // zero.
        for (int counter2 = 0; counter2 < 8 - unused; counter2++) {
            if (bits.get((bitLength / 8 * 8) + counter2)) {
                readByte2 += weight;
            }

            weight = weight / 2;
        }

        writerParam.write(readByte2);
    }

    /**
     * Returns the internal set itself, so a caller's changes to it change this node.
     */
    public BitSet getBits() {
        return bits;
    }

    /**
     * Turns Reader end of stream (-1) into an IOException, so a truncated value is never taken as
     * data.
     */
    private static int readOctet(Reader readerParam) throws IOException {
        int value = readerParam.read();
        if (value < 0) {
            throw new IOException("unexpected end of bit string");
        }
        return value;
    }

    /**
     * Rejects anything that is not a bit string, has no bits, has a negative length, or would push
     * the combined length past Integer.MAX_VALUE; with currentLength at Integer.MAX_VALUE - 5, for
     * example, a 6-bit segment is refused.
     */
    private static BitStringNode asSegment(CodecBase cb, int currentLength)
        throws IOException {
        if (!(cb instanceof BitStringNode)) {
            throw new IOException("invalid bit string segment");
        }
        BitStringNode segment = (BitStringNode) cb;
        if ((segment.getBits() == null) || (segment.getLength() < 0) ||
                (segment.getLength() > Integer.MAX_VALUE - currentLength)) {
            throw new IOException("invalid bit string segment");
        }
        return segment;
    }

    public int getLength() {
        return bitLength;
    }

    /**
     * Matches the tag byte that writeTo emits.
     */
    public int typeCode() {
        return 0x03;
    }

    @Override
    public String toString() {
        String s = "";
        int readByte;
        int weight;

        // Each whole byte is shown as a signed value, so a byte of all ones prints as -1.
        for (int counter1 = 0; counter1 < (bitLength / 8); counter1++) {
            readByte = 0;
            weight = 128;

            for (int counter = 0; counter < 8; counter++) {
                if (bits.get((counter1 * 8) + counter)) {
                    readByte += weight;
                }

                weight = weight / 2;
            }

            s = s + " " + ((byte) readByte);
        }

        // A final value is always appended, built from the bits from the last whole-byte boundary
        // on; weight reaches 0 after eight halvings, so at most eight bits affect it.
        readByte = 0;
        weight = 128;

        for (int counter = 0; counter < bitLength - (bitLength / 8); counter++) {
            if (bits.get(((bitLength / 8) * 8) + counter)) {
                readByte += weight;
            }

            weight = weight / 2;
        }

        s = s + " " + ((byte) readByte);

        return decodeString("") + s +
        decodeString("");
    }
    /**
     * XORs each character with one of five fixed keys chosen by its position modulo 5; XOR undoes
     * itself, so applying this twice returns the input.
     */
    private static String decodeString(String aString) {
        char[] ch = aString.toCharArray();
        int limit = ch.length;
        int offset = 0;
        for (offset = 0; offset < limit; offset++) {
            switch (offset % 5) {
                case 0:
                    ch[offset] = (char) (ch[offset] ^ 45);
                    break;
                case 1:
                    ch[offset] = (char) (ch[offset] ^ 84);
                    break;
                case 2:
                    ch[offset] = (char) (ch[offset] ^ 78);
                    break;
                case 3:
                    ch[offset] = (char) (ch[offset] ^ 45);
                    break;
                default:
                    ch[offset] = (char) (ch[offset] ^ 42);
                    break;
            }
        }
        return new String(ch);
    }
}
