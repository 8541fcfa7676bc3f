package qlc.postmaster.asn.types;

public class Blob {
/*          Blob ::= [APPLICATION 8] SEQUENCE {
                        entry       OCTETS,
                        attributes  SEQUENCE OF Binding
                }
*/
    public    byte []        entry;
    public    BindingList    attributes = new BindingList();

    public    Blob(Blob s) {
        entry = new byte [s.entry.length];
        System.arraycopy(s.entry, 0, entry, 0, s.entry.length);
        attributes = new BindingList(s.attributes);
    }

    public    Blob() {
    }
}
