package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Hashtable;

public class ExtraMap extends Hashtable {

    public ExtraMap(ExtraMap other) {
        Enumeration e = other.elements();
        while(e.hasMoreElements()) {
            byte[] value = (byte[]) e.nextElement();
            put(value, value);
        }
    }

    public ExtraMap() {
        super();
    }
}
