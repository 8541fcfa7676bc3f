/*
 * A Hashtable keyed by each Message2 itself, filled by decoding the elements of a PdfArray one by
 * one. Duplicate handling follows Message2's equality, and the copy constructor reuses the
 * source's Message2 references.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Hashtable;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;

public class QTable extends Hashtable {
    public QTable(QTable qtable) {
        Enumeration e = qtable.elements();
        while(e.hasMoreElements()) {
            Message2 message = (Message2)e.nextElement();
            put(message,message);
        }
    }

    public QTable() {
        super();
    }

    /**
     * Decoding adds to the existing entries instead of replacing them, and an empty array adds
     * nothing.
     */
    public void readFrom(CodecBase sequence) {
        PdfArray pdfarray = (PdfArray)sequence;
        int len = pdfarray.size();
        for(int i = 0; i < len; i++) {
            Message2 message = new Message2();
            CodecBase tlv = pdfarray.get(i);
            message.readFrom(tlv);
            put(message,message);
        }
    }
}
