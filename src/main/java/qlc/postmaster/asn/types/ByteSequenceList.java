/*
 * A Vector of byte arrays that can be encoded as a PdfArray of OctetStrings. The copy constructor
 * shares the array references instead of copying their contents.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;

public class ByteSequenceList extends Vector {
    public ByteSequenceList(ByteSequenceList bytesequencelist) {
        Enumeration e = bytesequencelist.elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            addElement(abyte0);
        }
    }

    public ByteSequenceList() {
        super();
    }

    /**
     * Elements keep their Vector order in the output, an empty list gives an empty PdfArray, and
     * any element that is not a byte[] throws ClassCastException.
     */
    public CodecBase toSequence() {
        PdfArray pdfarray = new PdfArray();
        Enumeration e = elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            pdfarray.add(new OctetString(abyte0));
        }
        return pdfarray;
    }
}
