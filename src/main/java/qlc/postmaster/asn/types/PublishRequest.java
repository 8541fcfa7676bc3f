package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;
import qlc.postmaster.search.CommaList;

public class PublishRequest {
/*          Encoded as tag 0x64 wrapping a sequence of
                        objectName  OCTETS,
                        attributes  SEQUENCE OF MessageEntry
*/
    public    byte []        objectName;
    public    SlotList    attributes = new SlotList();

    public    PublishRequest(PublishRequest s) {
        objectName = new byte [s.objectName.length];
        System.arraycopy(s.objectName, 0, objectName, 0, s.objectName.length);
        attributes = new SlotList(s.attributes);
    }

    public    PublishRequest() {
    }

    /** reads the entry; answers its attributes as a CommaList named by the entry's name */
    public    Object        fromPacket(CodecBase p_message) {
        TaggedValue    z_tagged = (TaggedValue) p_message;
        PdfArray    z_inner = (PdfArray) z_tagged.getInner();

        objectName = ((OctetString) z_inner.get(0)).getData();
        if (objectName == null) objectName = new byte [0];
        CommaList    properties = new CommaList(new String(objectName));
        attributes.readInto(z_inner.get(1), properties);
        return properties;
    }

    public    CodecBase        toPacket() {
        PdfArray    inner = new PdfArray();

        inner.add(new OctetString(objectName));
        inner.add(attributes.toSequence());

        return new TaggedValue(100, inner, true);
    }
}
