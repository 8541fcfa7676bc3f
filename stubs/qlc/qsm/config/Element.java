// Stand-in for the QSM host's class qlc.qsm.config.Element: a node of the host's XML-like configuration tree
// (a name, attributes, a data value and child nodes); not part of PostMaster.
package qlc.qsm.config;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

public class Element {
    String name = "";
    Element parent = null;
    LinkedHashMap attributes = new LinkedHashMap();
    Object data = null;
    Vector children = new Vector();

    public Element() {
    }

    /** A node of the given name, added as the last child of the parent (if any). */
    public Element(String name, Element parent) {
        this.name = name;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Adds the node as the last child; a node that is a child here already stays where it is. */
    public void addChild(Element child) {
        if (children.contains(child)) {
            return;
        }
        if (child.parent != null && child.parent != this) {
            child.parent.children.removeElement(child);
        }
        child.parent = this;
        children.addElement(child);
    }

    /** The first child of the given name, or null. */
    public Element getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.elementAt(i);
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** All children, in order (a copy: removing children while going through it is safe). */
    public Enumeration getChildren() {
        return ((Vector) children.clone()).elements();
    }

    /** The children of the given name, in order. */
    public Enumeration getChildren(String childName) {
        Vector found = new Vector();
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.elementAt(i);
            if (child.name.equals(childName)) {
                found.addElement(child);
            }
        }
        return found.elements();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** Removes every child of the given name. */
    public void removeChildren(String childName) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Element child = (Element) children.elementAt(i);
            if (child.name.equals(childName)) {
                child.parent = null;
                children.removeElementAt(i);
            }
        }
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /** The attribute's value, or null if the node has no such attribute. */
    public String getAttributeValue(String key) {
        return (String) attributes.get(key);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
