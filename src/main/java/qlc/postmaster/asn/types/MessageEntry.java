package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.search.CommaList;

public class MessageEntry {
/*          MessageEntry ::= SEQUENCE {
                        type    OCTETS,
                        values  SET OF OCTETS
                }
*/
    public    byte []        type;
    public    OctetStringTable    values = new OctetStringTable();

    public    MessageEntry() {
    }

    public void     readFrom(CodecBase m, CommaList properties) {
        PdfArray    z_seq = (PdfArray) m;
        type = ((OctetString) z_seq.get(0)).getData();
        if (type == null) type = new byte [0];
        values.readProperty(z_seq.get(1), properties, new String(type));
    }

    public CodecBase     toMessage() {
        PdfArray    z_seq = new PdfArray();
        z_seq.add(new OctetString(type));
        z_seq.add(values.toSequence());
        return z_seq;
    }
}
