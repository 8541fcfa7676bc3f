// Stand-in for the QSM host's class qlc.qsm.config.Populate; not part of PostMaster.
// Builds an Element tree from the SAX1 events of a configuration file in the form WriteConfiguration
// writes (<node name=".."> with <attribute name=".." value=".."/>, <data> text and child nodes).
package qlc.qsm.config;

import java.io.IOException;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class Populate extends HandlerBase {
    private Element root = null;
    private Element current = null;
    private StringBuffer text = null;

    /** Parses the source with the given SAX1 parser and answers the root node. */
    public Element load(InputSource source, Parser parser) throws SAXException, IOException {
        reset();
        parser.setDocumentHandler(this);
        parser.setErrorHandler(this);
        parser.parse(source);
        if (root == null) {
            throw new ConfigurationException("no configuration node");
        }
        return root;
    }

    /** Forgets the last tree so the populater can load again. */
    public void reset() {
        root = null;
        current = null;
        text = null;
    }

    public void startElement(String tag, AttributeList attributes) throws SAXException {
        if (WriteConfiguration.NODE.equals(tag)) {
            String name = attributes.getValue(WriteConfiguration.NAME);
            Element node = new Element(name == null ? "" : name, current);
            if (root == null) {
                root = node;
            }
            current = node;
        } else if (current == null) {
            throw new SAXException("unexpected " + tag);
        } else if (WriteConfiguration.ATTRIBUTE.equals(tag)) {
            String name = attributes.getValue(WriteConfiguration.NAME);
            String value = attributes.getValue(WriteConfiguration.VALUE);
            current.setAttribute(name == null ? "" : name, value == null ? "" : value);
        } else if (WriteConfiguration.DATA.equals(tag)) {
            text = new StringBuffer();
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    public void endElement(String tag) {
        if (WriteConfiguration.NODE.equals(tag)) {
            current = current.parent;
        } else if (WriteConfiguration.DATA.equals(tag) && text != null) {
            current.setData(text.toString());
            text = null;
        }
    }

    public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
        throw e;
    }
}
