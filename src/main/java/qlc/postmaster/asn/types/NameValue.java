package qlc.postmaster.asn.types;

public class NameValue {
/*          NameValue ::= SEQUENCE {
                        mechanism    OCTETS,
                        credentials  OCTETS OPTIONAL
                }
*/
    public    byte []        mechanism;
    public    byte []        credentials = null;

    public    NameValue(NameValue s) {
        mechanism = new byte [s.mechanism.length];
        System.arraycopy(s.mechanism, 0, mechanism, 0, s.mechanism.length);
        if (s.credentials != null) {
            credentials = new byte [s.credentials.length];
            System.arraycopy(s.credentials, 0, credentials, 0, s.credentials.length);
        }
    }
}
