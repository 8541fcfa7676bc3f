/*
 * A Vector of byte arrays that encodes as a PdfArray of OctetStrings wrapped in a TaggedValue. The
 * copy constructor shares the arrays with the source.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;

public class OctetSequenceList extends Vector {
    public OctetSequenceList(OctetSequenceList octetsequencelist) {
        Enumeration e = octetsequencelist.elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            addElement(abyte0);
        }
    }

    public OctetSequenceList() {
        super();
    }

    public CodecBase toSequence() {
        PdfArray pdfarray = new PdfArray();
        for(Enumeration e = elements(); e.hasMoreElements();) {
            byte abyte0[] = (byte[])e.nextElement();
            String s = new String(abyte0);
            pdfarray.add(new OctetString(abyte0));
        }

        // 99 is 0x63, whose low five bits give tag number 3. Elements appear in Vector order, and
        // an empty list still produces the wrapper around an empty array.
        return new TaggedValue(99,pdfarray,true);
    }
}
