/*
 * A Vector of Envelope2 records decoded from a TaggedValue that wraps a PdfArray of PdfArrays, one
 * per record. The copy constructor shares the records with the source.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;

public class RecordList extends Vector {
    public RecordList(RecordList recordlist) {
        Enumeration e = recordlist.elements();
        while(e.hasMoreElements()) {
            Envelope2 rdu = (Envelope2)e.nextElement();
            addElement(rdu);
        }
    }

    public RecordList() {
        super();
    }

    public void readFrom(CodecBase sequence) {
        TaggedValue sequence2 = (TaggedValue)sequence;
        PdfArray pdfarray = (PdfArray)sequence2.getInner();
        int len = pdfarray.size();
        for(int i = 0; i < len; i++) {
            Envelope2 envelope = new Envelope2();
            // Each element must itself be a PdfArray, or the cast throws ClassCastException and
            // the records decoded before it stay in the list.
            PdfArray sequence3 = (PdfArray)pdfarray.get(i);
            envelope.readFrom(sequence3);
            addElement(envelope);
        }
    }
}
