package qlc.postmaster.asn.types;

public class Envelope {
/*          Envelope ::= [APPLICATION 12] SEQUENCE {
                        entry         OCTETS,
                        newrdn        OCTETS,
                        deleteoldrdn  BOOLEAN,
                        newSuperior   [0] OCTETS OPTIONAL
                }
*/
    public    byte []        entry;
    public    byte []        newrdn;
    public    boolean        deleteoldrdn = false;
    public    byte []        newSuperior = null;

    public    Envelope(Envelope s) {
        entry = new byte [s.entry.length];
        System.arraycopy(s.entry, 0, entry, 0, s.entry.length);
        newrdn = new byte [s.newrdn.length];
        System.arraycopy(s.newrdn, 0, newrdn, 0, s.newrdn.length);
        deleteoldrdn = s.deleteoldrdn;
        if (s.newSuperior != null) {
            newSuperior = new byte [s.newSuperior.length];
            System.arraycopy(s.newSuperior, 0, newSuperior, 0, s.newSuperior.length);
        }
    }

    public    Envelope() {
    }
}
