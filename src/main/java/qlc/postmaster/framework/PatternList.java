/*
 * Wraps a Vector of entries that is filled either by copying an array element by element or by
 * taking over a given Vector; both validity checks return true unconditionally.
 */
package qlc.postmaster.framework;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds a list of string entries.
 */
public class PatternList {
    private Vector items = new Vector();

    PatternList() {
    }

    public PatternList(String[] source) {
        for (int i=0; i< source.length; i++) {
            items.addElement(source[i]);
        }
    }

    public PatternList(Vector vals) {
        // The caller's Vector is kept as is, so a change made through either reference shows up in
        // both.
        items = vals;
    }

    /**
     * Validity checks
     */
    public boolean isValid()
            throws IOException {
        return true;
    }

    public boolean isUsable()
            throws IOException {
        return true;
    }

    public Vector getItems() {
        return items;
    }

}
