/*
 * A Hashtable of byte arrays with two uses. toSequence encodes its values as OctetStrings inside a
 * PdfDictionary. readProperty copies the strings of a decoded PdfDictionary into a CommaList under
 * a single property name.
 */
package qlc.postmaster.asn.types;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfDictionary;
import qlc.postmaster.search.CommaList;

public class OctetStringTable extends Hashtable {

    public OctetStringTable(OctetStringTable octetstringtable) {
        Enumeration e = octetstringtable.elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            // Each array is both key and value; byte arrays hash by identity, so two arrays with
            // equal contents stay as separate entries.
            put(abyte0,abyte0);
        }
    }

    public OctetStringTable() {
        super();
    }

    public CodecBase toSequence() {
        PdfDictionary pdfdictionary = null;
        try {
            pdfdictionary = new PdfDictionary();
        }
        catch(IOException ioexception) {
        }
        // Values come out in Hashtable enumeration order, which is not insertion order.
        Enumeration e = elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            String s = new String(abyte0);
            pdfdictionary.add(new OctetString(abyte0));
        }
        return pdfdictionary;
    }

    // Every element is written under the same property name, so the last one wins.
    public void readProperty(CodecBase sequence, CommaList properties, String propertyName) {
        PdfDictionary pdfdictionary = (PdfDictionary)sequence;
        for(int i = 0; i < pdfdictionary.size(); i++) {
            OctetString octetstring = (OctetString)pdfdictionary.get(i);
            byte abyte0[] = octetstring.getData();
            // A null data array is stored as an empty String rather than skipped, so the property
            // is still set.
            if(abyte0!=null) {
                properties.put(propertyName,new String(abyte0));
            } else {
                properties.put(propertyName,"");
            }
        }
    }
}
