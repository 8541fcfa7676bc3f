package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;

public class SubscribeRequest {
/*          SubscribeRequest ::= SEQUENCE {
                        topicName  OCTETS,
                        filters    SEQUENCE OF UnionPayload
                }
*/
    public    byte []        topicName;
    public    MemberList    filters = new MemberList();

    public    SubscribeRequest(SubscribeRequest s) {
        topicName = new byte [s.topicName.length];
        System.arraycopy(s.topicName, 0, topicName, 0, s.topicName.length);
        filters = new MemberList(s.filters);
    }

    public    SubscribeRequest() {
    }

    public void     readFrom(CodecBase m) {
        PdfArray    z_seq = (PdfArray) m;
        topicName = ((OctetString) z_seq.get(0)).getData();
        if (topicName == null) topicName = new byte [0];
        filters = new MemberList();
        filters.readFrom(z_seq.get(1));
    }

    public CodecBase     toMessage() {
        PdfArray    z_seq = new PdfArray();
        z_seq.add(new OctetString(topicName));
        z_seq.add(filters.toSequence());
        return z_seq;
    }
}
