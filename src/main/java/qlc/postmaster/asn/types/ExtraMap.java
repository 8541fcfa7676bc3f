package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Hashtable;

public class ExtraMap extends Hashtable {

    public ExtraMap(ExtraMap extramap) {
        Enumeration e = extramap.elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            put(abyte0,abyte0);
        }
    }

    public ExtraMap() {
        super();
    }
}
