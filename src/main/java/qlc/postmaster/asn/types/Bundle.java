package qlc.postmaster.asn.types;

public class Bundle {
/*          Bundle ::= SEQUENCE {
                        matchingRule  [1] OCTETS OPTIONAL,
                        type          [2] OCTETS OPTIONAL,
                        matchValue    [3] OCTETS,
                        dnAttributes  [4] BOOLEAN
                }
*/
    public    byte []        matchingRule = null;
    public    byte []        type = null;
    public    byte []        matchValue;
    public    boolean        dnAttributes = false;

    public    Bundle(Bundle s) {
        if (s.matchingRule != null) {
            matchingRule = new byte [s.matchingRule.length];
            System.arraycopy(s.matchingRule, 0, matchingRule, 0, s.matchingRule.length);
        }
        if (s.type != null) {
            type = new byte [s.type.length];
            System.arraycopy(s.type, 0, type, 0, s.type.length);
        }
        matchValue = new byte [s.matchValue.length];
        System.arraycopy(s.matchValue, 0, matchValue, 0, s.matchValue.length);
        dnAttributes = s.dnAttributes;
    }

    public    Bundle() {
    }
}
