// Stand-in for the QSM host's class qlc.qsm.config.WriteConfiguration; not part of PostMaster.
// Writes an Element tree as XML with the JDK's DOM: each node is <node name="..">, holding its
// <attribute name=".." value=".."/> entries, its <data> text and its child nodes. writeToDiskClear
// writes the XML as it is, writeToDisk scrambled with the host's key (QSMConfiguration reads both).
package qlc.qsm.config;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class WriteConfiguration {
    static final String NODE = "node";
    static final String ATTRIBUTE = "attribute";
    static final String DATA = "data";
    static final String NAME = "name";
    static final String VALUE = "value";

    /** The host's key for its scrambled configuration files. */
    public static final char[] key = {'Q', 'S', 'M', '-', 'c', 'o', 'n', 'f', '-', '7', '3'};

    private Document document = null;

    /** Builds the XML document of the tree; writeToDisk/writeToDiskClear write the last one built. */
    public void makeDocument(Element root) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException pce) {
            throw new ConfigurationException(pce.getMessage(), pce);
        }
        document.appendChild(toNode(root));
    }

    private org.w3c.dom.Element toNode(Element element) {
        org.w3c.dom.Element node = document.createElement(NODE);
        node.setAttribute(NAME, element.name);
        Iterator entries = element.attributes.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            org.w3c.dom.Element attribute = document.createElement(ATTRIBUTE);
            attribute.setAttribute(NAME, (String) entry.getKey());
            attribute.setAttribute(VALUE, (String) entry.getValue());
            node.appendChild(attribute);
        }
        if (element.data != null) {
            org.w3c.dom.Element data = document.createElement(DATA);
            data.appendChild(document.createTextNode(String.valueOf(element.data)));
            node.appendChild(data);
        }
        for (int i = 0; i < element.children.size(); i++) {
            node.appendChild(toNode((Element) element.children.elementAt(i)));
        }
        return node;
    }

    /** Writes the document scrambled with the key. */
    public void writeToDisk(String path) {
        byte[] xml = serialise();
        write(path, Base64.getMimeEncoder().encode(scramble(xml)));
    }

    /** Writes the document as plain XML. */
    public void writeToDiskClear(String path) {
        write(path, serialise());
    }

    private byte[] serialise() {
        if (document == null) {
            throw new ConfigurationException("no document made");
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (TransformerException te) {
            throw new ConfigurationException(te.getMessage(), te);
        }
    }

    private static void write(String path, byte[] bytes) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(bytes);
        } catch (IOException ioe) {
            throw new ConfigurationException(ioe.getMessage(), ioe);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** XORs the bytes with the key; applying it twice gives the bytes back. */
    static byte[] scramble(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return result;
    }
}
