// Stand-in for FreeMarker 1.x freemarker.template.SimpleList (not served by any registry):
// an ordered list of values walked by <list name as item>.
package freemarker.template;

import java.util.Vector;

public class SimpleList implements TemplateModel {

    private Vector items = new Vector();

    public SimpleList() {
    }

    public void add(TemplateModel item) {
        items.addElement(item);
    }

    public void add(String item) {
        items.addElement(new SimpleScalar(item));
    }

    public boolean isEmpty() throws TemplateModelException {
        return items.isEmpty();
    }

    int size() {
        return items.size();
    }

    TemplateModel item(int i) {
        return (TemplateModel) items.elementAt(i);
    }
}
