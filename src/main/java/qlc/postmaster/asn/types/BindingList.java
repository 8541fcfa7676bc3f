/*
 * A Vector of Binding objects whose copy constructor adds the same Binding references in source
 * order, so a copy shares its elements with the original.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

public class BindingList extends Vector {
    public BindingList(BindingList bindinglist) {
        Enumeration e = bindinglist.elements();
        while(e.hasMoreElements()) {
            Binding binding = (Binding)e.nextElement();
            addElement(binding);
        }
    }

    public BindingList() {
        super();
    }
}
