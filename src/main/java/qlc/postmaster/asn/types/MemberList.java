/*
 * A Vector of UnionPayload entries built by decoding each element of a PdfArray in order. The copy
 * constructor shares entry references with the source.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;

public class MemberList extends Vector {

    public MemberList(MemberList memberlist) {
        Enumeration e = memberlist.elements();
        while(e.hasMoreElements()) {
            UnionPayload upayload = (UnionPayload)e.nextElement();
            addElement(upayload);
        }
    }

    public MemberList() {
        super();
    }

    /**
     * Decoded entries are appended to whatever the list already holds, so reading the same array
     * twice doubles the entries; an empty array adds nothing.
     */
    public void readFrom(CodecBase sequence) {
        PdfArray pdfarray = (PdfArray)sequence;
        int len = pdfarray.size();
        for(int i = 0; i < len; i++) {
            CodecBase tlv = pdfarray.get(i);
            UnionPayload upayload = new UnionPayload();
            upayload.readFrom(tlv);
            addElement(upayload);
        }
    }

    public CodecBase toSequence() {
        PdfArray pdfarray = new PdfArray();
        pdfarray.add(new UnionPayload().toPacket());
        return pdfarray;
    }

}
