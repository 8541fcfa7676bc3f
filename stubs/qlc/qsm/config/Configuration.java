// Stand-in for the QSM host's class qlc.qsm.config.Configuration: the settings tree the host hands to a
// configurable part (named values with attributes and sub-values); not part of PostMaster.
package qlc.qsm.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Configuration {
    private String name;
    private Object value = null;
    private Hashtable attributes = new Hashtable();
    private Vector values = new Vector();

    public Configuration(String name) {
        this.name = name;
    }

    /** Adds a sub-value of the given name and answers it. */
    public Configuration addValue(String valueName) {
        Configuration sub = new Configuration(valueName);
        values.addElement(sub);
        return sub;
    }

    /** Adds a sub-value of the given name holding the value and answers it. */
    public Configuration addValue(String valueName, String newValue) {
        Configuration sub = addValue(valueName);
        sub.setValue(newValue);
        return sub;
    }

    public Configuration addValue(String valueName, int newValue) {
        Configuration sub = addValue(valueName);
        sub.setValue(newValue);
        return sub;
    }

    /** Adds a sub-value of the given name carrying the given attributes and answers it. */
    public Configuration addMainValue(String valueName, Hashtable valueAttributes) {
        Configuration sub = addValue(valueName);
        Enumeration keys = valueAttributes.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            sub.attributes.put(String.valueOf(key), String.valueOf(valueAttributes.get(key)));
        }
        return sub;
    }

    public void setValue(String newValue) {
        value = newValue;
    }

    public void setValue(int newValue) {
        value = String.valueOf(newValue);
    }

    public void setValue(boolean newValue) {
        value = String.valueOf(newValue);
    }

    /** Drops the value, the attributes and every sub-value. */
    public void clear() {
        value = null;
        attributes.clear();
        values.removeAllElements();
    }

    public void setAttribute(String key, boolean flag) {
        attributes.put(key, String.valueOf(flag));
    }

    /** True only if the attribute is there and reads "true" (any case). */
    public boolean getAttributeAsBoolean(String key) {
        return Boolean.valueOf((String) attributes.get(key)).booleanValue();
    }
}
