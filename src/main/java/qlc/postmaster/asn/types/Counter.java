package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.TenCode;

public class Counter {
/*          Counter ::=     ENUMERATED
*/
    public    int        value;

    public    Counter(Counter c) {
        value = c.value;
    }

    public    Counter(int v) {
        value = v;
    }

    public    Counter() {
    }

    public    CodecBase    encode() {
        return new TenCode(value);
    }
}
