package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Hashtable;

public class ByteKeyTable extends Hashtable {

    public ByteKeyTable(ByteKeyTable bytekeytable) {
        Enumeration e = bytekeytable.elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            put(abyte0,abyte0);
        }
    }

    public ByteKeyTable() {
        super();
    }
}
