/*
 * Holds a response code and a MessageSet of headers. readResponse decodes a sequence of an INTEGER
 * code and a tagged payload, then hands the payload to the headers' dispatch. writeTo encodes the
 * code and the headers' current message as a two-element sequence onto a Writer. Both paths print
 * debug lines only when PMConf.debugEnabled is set.
 */
package qlc.postmaster.asn.types;

import java.io.IOException;
import java.io.Writer;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;
import qlc.postmaster.ber.TwoCode;

public class Packet {
/*          PDU ::= SEQUENCE {
                        code     INTEGER,
                        headers  MessageSet
           }
 */
    public int code;
    public MessageSet    headers = new MessageSet();
    public RecordList    checksum=null;

    /**
     * Deep-copies headers, and passes checksum to RecordList's copy constructor whatever its
     * value, including the null left by the default constructor.
     */
    public    Packet(Packet initializer) {
        code = initializer.code;
        headers = new MessageSet(initializer.headers);
        checksum = new RecordList(initializer.checksum);
    }

    public    Packet() {
    }

   /**
    * Checks type codes in order and throws a plain Exception at the first mismatch. 5, the BER
    * NULL tag, is rejected outright; the outer value must be 48, the SEQUENCE tag; the first
    * element must be 2, the INTEGER tag; and the payload must report -1.
    */
   public Object readResponse(CodecBase c) throws Exception{
       if (PMConf.debugEnabled)  System.out.println(xorDecode(""));
        PdfArray p = (PdfArray) c;
        if (c.typeCode() == 5) {
            PdfArray nullSeq = (PdfArray) ((TaggedValue) c).getInner();
            throw new Exception();
        }
        if (c.typeCode() != 48) throw new Exception();
        if (p.get(0).typeCode() != 2) throw new Exception();
        TwoCode two =  (TwoCode) p.get(0) ;
        if (PMConf.debugEnabled)  System.out.println(xorDecode("") + two);
        // code is assigned before the payload check, so a packet rejected for its payload still
        // keeps the new code.
        code = two.getValue();
        CodecBase payload = p.get(1);
        if (payload.typeCode() != -1) throw new Exception();
        TaggedValue tagged = (TaggedValue) payload;
        // Returns whatever MessageSet.dispatch yields for the tagged payload.
        return headers.dispatch(tagged);
   }

    /**
     * Requires headers to have a current message. If currentMessage returns null, an IOException
     * is thrown before anything reaches wr.
     */
    public void writeTo (Writer wr) 
      throws IOException {
        if (PMConf.debugEnabled)  System.out.println(xorDecode(""));
        PdfArray seq = new PdfArray();
        seq.add(new TwoCode(code));

        if (PMConf.debugEnabled)  System.out.println(xorDecode(""));
        CodecBase mes = headers.currentMessage();

        if (PMConf.debugEnabled)  System.out.println(xorDecode(""));
        if (mes == null) throw new IOException(xorDecode(""));
        if (PMConf.debugEnabled)  System.out.println(xorDecode(""));
        seq.add(mes);
        // Writes the sequence and then flushes, so the encoded data is pushed out of wr before the
        // method returns.
        seq.writeTo(wr);
        wr.flush();
    }

    /**
     * Returns one of five key characters, chosen by the index modulo 5.
     */
    private static char keyAt(int index) {
        switch (index % 5) {
            case 0: return 0x46;
            case 1: return 0x43;
            case 2: return 0x69;
            case 3: return 0x08;
            default: return 0x48;
        }
    }

    /** reverses the XOR obfuscation of embedded strings */
    private static String xorDecode(String x) {
        // An empty input comes back as is. Otherwise each character is XORed with keyAt of its
        // index.
        if (x.length() == 0) return x;
        char    chars[] = x.toCharArray();
        int    length = chars.length;

        for( int i = 0; i < (length >  1 ? length : 1); ++i ) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars);
    }
}
