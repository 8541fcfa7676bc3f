/*
 * A Vector of MessageEntry objects that works in two directions. toSequence encodes each entry
 * into a PdfArray. readInto decodes a PdfArray entry by entry into a CommaList of properties.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.search.CommaList;

public class SlotList extends Vector {
    public SlotList(SlotList slotlist) {
        Enumeration e = slotlist.elements();
        while(e.hasMoreElements()) {
            MessageEntry msgentry = (MessageEntry)e.nextElement();
            addElement(msgentry);
        }
    }

    public SlotList() {
        super();
    }

    public CodecBase toSequence() {
        PdfArray pdfarray = new PdfArray();
        for(Enumeration e = elements(); e.hasMoreElements();) {
            MessageEntry msgentry = (MessageEntry)e.nextElement();
            // Each toMessage result must be a PdfArray, or the cast throws ClassCastException.
            pdfarray.add((PdfArray)msgentry.toMessage());
        }
        return pdfarray;
    }

    /**
     * Decoded entries are not added to this list, so it keeps its prior contents; the only effect
     * is what MessageEntry.readFrom writes into properties.
     */
    public void readInto(CodecBase sequence, CommaList properties) {
        PdfArray pdfarray = (PdfArray)sequence;
        for(int i = 0; i < pdfarray.size(); i++) {
            CodecBase tlv = pdfarray.get(i);
            MessageEntry msgentry = new MessageEntry();
            msgentry.readFrom(tlv, properties);
        }

    }
}
