package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.PdfBoolean;
import qlc.postmaster.ber.TaggedValue;
import qlc.postmaster.ber.TenCode;
import qlc.postmaster.ber.TwoCode;

public class ConnectRequest {
/*          Encoded as tag 0x63 wrapping a sequence of
                        baseObject    OCTETS,
                        scope         ENUMERATED,
                        derefAliases  ENUMERATED,
                        sizeLimit     INTEGER,
                        timeLimit     INTEGER,
                        typesOnly     BOOLEAN,
                        filter        Message2,
                        attributes    SEQUENCE OF OCTETS
*/
    public    byte []        baseObject;
    public    int        scope;
    public    int        derefAliases;
    public    int        sizeLimit;
    public    int        timeLimit;
    public    boolean        typesOnly = false;
    public    Message2    filter = new Message2();
    public    OctetStringList    attributes = new OctetStringList();

    public    ConnectRequest(ConnectRequest s) {
        baseObject = new byte [s.baseObject.length];
        System.arraycopy(s.baseObject, 0, baseObject, 0, s.baseObject.length);
        scope = s.scope;
        derefAliases = s.derefAliases;
        sizeLimit = s.sizeLimit;
        timeLimit = s.timeLimit;
        typesOnly = s.typesOnly;
        filter = new Message2(s.filter);
        attributes = new OctetStringList(s.attributes);
    }

    public    ConnectRequest() {
    }

    public void     readFrom(CodecBase p_message) {
        TaggedValue    z_tagged = (TaggedValue) p_message;
        PdfArray    z_inner = (PdfArray) z_tagged.getInner();

        baseObject = ((OctetString) z_inner.get(0)).getData();
        if (baseObject == null) baseObject = new byte [0];
        scope = ((TenCode) z_inner.get(1)).getValue();
        derefAliases = ((TenCode) z_inner.get(2)).getValue();
        sizeLimit = ((TwoCode) z_inner.get(3)).getValue();
        timeLimit = ((TwoCode) z_inner.get(4)).getValue();
        typesOnly = ((PdfBoolean) z_inner.get(5)).getValue();
        filter = new Message2();
        filter.readFrom(z_inner.get(6));
        attributes = new OctetStringList();
        PdfArray    z_names = (PdfArray) z_inner.get(7);
        for (int i = 0; i < z_names.size(); i++) {
            byte []    name = ((OctetString) z_names.get(i)).getData();
            if (name != null) attributes.addElement(name);
        }
    }

    public    CodecBase        toPacket() {
        PdfArray    inner = new PdfArray();

        inner.add(new OctetString(baseObject));
        inner.add(new TenCode(scope));
        inner.add(new TenCode(derefAliases));
        inner.add(new TwoCode(sizeLimit));
        inner.add(new TwoCode(timeLimit));
        inner.add(new PdfBoolean(typesOnly));
        inner.add(filter.toMessage());
        inner.add(attributes.toSequence());

        return new TaggedValue(99, inner, true);
    }
}
