// Stand-in for FreeMarker 1.x freemarker.template.SimpleHash (not served by any registry):
// the named values a template reads (${name}, ${hash.name}).
package freemarker.template;

import java.util.Hashtable;

public class SimpleHash implements TemplateModel {

    private Hashtable values = new Hashtable();

    public SimpleHash() {
    }

    public void put(String key, TemplateModel value) {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value);
    }

    public void put(String key, String value) {
        put(key, value == null ? null : new SimpleScalar(value));
    }

    public void put(String key, boolean value) {
        put(key, new SimpleScalar(value));
    }

    public void put(String key, Boolean value) {
        put(key, value == null ? null : new SimpleScalar(value.booleanValue()));
    }

    public TemplateModel get(String key) {
        return (TemplateModel) values.get(key);
    }
}
