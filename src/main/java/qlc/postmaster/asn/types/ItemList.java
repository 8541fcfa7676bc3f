/*
 * A Vector of Container objects whose copy constructor adds the same Container references in
 * source order, so a copy shares its elements with the original.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

public class ItemList extends Vector {
    public ItemList(ItemList itemlist) {
        Enumeration e = itemlist.elements();
        while(e.hasMoreElements()) {
            Container container = (Container)e.nextElement();
            addElement(container);
        }
    }

    public ItemList() {
        super();
    }
}
