package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;

public class NoOpMessage {
/*          NoOpMessage ::= [APPLICATION 2] NULL
*/
    public    NoOpMessage(NoOpMessage s) {
    }

    public    NoOpMessage() {
    }

    public void     readFrom(CodecBase m) {
        // the message has no contents
    }
}
