package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.TaggedValue;

public class UnionPayload {
/*          UnionPayload ::= CHOICE {
                        initial  [0]  OCTETS,
                        any      [1]  OCTETS,
                        final    [2]  OCTETS
                }
*/
    public    byte []        stringValue = null;
    public    byte []        bytesValue = null;
    public    byte []        referenceValue = null;

    public    UnionPayload() {
    }

    public void     readFrom(CodecBase c) {
        TaggedValue    tagged = (TaggedValue) c;
        byte []    data = ((OctetString) tagged.getInner()).getData();

        switch (tagged.getTag() & 0x1F) {
        case 0:
            stringValue = data;
            break;
        case 1:
            bytesValue = data;
            break;
        case 2:
            referenceValue = data;
            break;
        }
    }

    public CodecBase     toPacket() {
        if (bytesValue != null) return new TaggedValue(0x81, new OctetString(bytesValue), true);
        if (referenceValue != null) return new TaggedValue(0x82, new OctetString(referenceValue), true);
        return new TaggedValue(0x80, new OctetString(stringValue), true);
    }
}
