/*
 * Holds a name and value pair of byte arrays, filled either from the first two OctetStrings of a
 * decoded PdfArray or copied from another Credentials.
 */
package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;

public class Credentials {
    public byte name[];

    public byte value[];

    /**
     * The array must hold at least two OctetStrings; position 0 becomes name and position 1
     * becomes value.
     */
    public void readFrom(CodecBase sequence) {
        PdfArray pdfarray = (PdfArray)sequence;
        OctetString octetstring = (OctetString)pdfarray.get(0);
        name = octetstring.getData();
        octetstring = (OctetString)pdfarray.get(1);
        value = octetstring.getData();
        String s = new String(value);
        String s2 = new String(name);
    }

    public Credentials(Credentials credentials) {
        // Both source arrays must be non-null, so copying a Credentials that was built with the
        // no-argument constructor and never read throws here.
        name = new byte[credentials.name.length];
        value = new byte[credentials.value.length];
        System.arraycopy(credentials.name, 0, name, 0, credentials.name.length);
        System.arraycopy(credentials.value, 0, value, 0, credentials.value.length);
    }

    public Credentials() {
    }
}
