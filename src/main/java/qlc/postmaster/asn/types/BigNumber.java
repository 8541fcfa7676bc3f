package qlc.postmaster.asn.types;

public class BigNumber {
/*          BigNumber ::= [APPLICATION 16] INTEGER
*/
    public    int        value;

    public    BigNumber(BigNumber s) {
        value = s.value;
    }

    public    BigNumber() {
    }
}
