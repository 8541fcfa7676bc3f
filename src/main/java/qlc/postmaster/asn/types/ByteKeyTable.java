package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Hashtable;

public class ByteKeyTable extends Hashtable {

    public ByteKeyTable(ByteKeyTable other) {
        Enumeration e = other.elements();
        while(e.hasMoreElements()) {
            byte[] value = (byte[]) e.nextElement();
            put(value, value);
        }
    }

    public ByteKeyTable() {
        super();
    }
}
