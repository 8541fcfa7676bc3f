// Stand-in for the QSM host's class qlc.qsm.config.Configuration: the settings tree the host hands to a
// configurable part; the stand-in keeps only the attributes, the one part read back. Not part of PostMaster.
package qlc.qsm.config;

import java.util.Enumeration;
import java.util.Hashtable;

public class Configuration {
    private Hashtable attributes = new Hashtable();

    public Configuration(String name) {
    }

    /** A new sub-value of the given name. */
    public Configuration addValue(String valueName) {
        return new Configuration(valueName);
    }

    /** A new sub-value of the given name (its value is not kept). */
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
    }

    public void setValue(int newValue) {
    }

    public void setValue(boolean newValue) {
    }

    /** Drops the attributes. */
    public void clear() {
        attributes.clear();
    }

    public void setAttribute(String key, boolean flag) {
        attributes.put(key, String.valueOf(flag));
    }

    /** True only if the attribute is there and reads "true" (any case). */
    public boolean getAttributeAsBoolean(String key) {
        return Boolean.valueOf((String) attributes.get(key)).booleanValue();
    }
}
