// Stand-in for the QSM host's class qlc.qsm.config.QSMConfiguration; not part of PostMaster.
// Reads a configuration file written by WriteConfiguration back into an Element tree (SAX through
// Populate): getQSMConfiguration the scrambled form of writeToDisk, getQSMConfigurationClear plain XML.
package qlc.qsm.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class QSMConfiguration {
    public static Element getQSMConfiguration(String path) throws IOException {
        byte[] stored = Files.readAllBytes(Paths.get(path));
        byte[] xml;
        try {
            xml = WriteConfiguration.scramble(Base64.getMimeDecoder().decode(stored));
        } catch (IllegalArgumentException iae) {
            throw new ConfigurationException(path + ": " + iae.getMessage(), iae);
        }
        return read(xml, path);
    }

    public static Element getQSMConfigurationClear(String path) throws IOException {
        return read(Files.readAllBytes(Paths.get(path)), path);
    }

    private static Element read(byte[] xml, String path) throws IOException {
        try {
            XMLReaderAdapter parser = new XMLReaderAdapter(
                    SAXParserFactory.newInstance().newSAXParser().getXMLReader());
            return new Populate().load(new InputSource(new ByteArrayInputStream(xml)), parser);
        } catch (SAXException se) {
            throw new ConfigurationException(path + ": " + se.getMessage(), se);
        } catch (ParserConfigurationException pce) {
            throw new ConfigurationException(pce.getMessage(), pce);
        }
    }
}
