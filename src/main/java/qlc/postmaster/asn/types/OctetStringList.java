/*
 * A Vector of byte arrays whose copy constructor shares the arrays with the source. Its toSequence
 * builds a PdfArray from two strings passed through xorChars rather than from the list's elements.
 */
package qlc.postmaster.asn.types;

import java.util.Enumeration;
import java.util.Vector;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;

public class OctetStringList extends Vector {
    public OctetStringList(OctetStringList octetstringlist) {
        Enumeration e = octetstringlist.elements();
        while(e.hasMoreElements()) {
            byte abyte0[] = (byte[])e.nextElement();
            addElement(abyte0);
        }
    }

    public OctetStringList() {
        super();
    }

    /**
     * The result holds exactly two OctetStrings, whatever the list contains.
     */
    public CodecBase toSequence() {
        PdfArray pdfarray = new PdfArray();
        pdfarray.add(new OctetString(xorChars("")));
        pdfarray.add(new OctetString(xorChars("")));
        return pdfarray;
    }

    // Decodes an obfuscated string literal.
    private static String xorChars(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        // Each character is XORed with one of five key characters picked by its index modulo 5, so
        // the key repeats every five characters; for example index 6 uses the case 1 key. Because
        // XOR undoes itself, applying the function twice returns the input.
        for(int j = 0; j < i; j++) {
            char c;
            switch(j % 5) {
                case 0:
                    c = 'D';
                    break;

                case 1:
                    c = '\034';
                    break;

                case 2:
                    c = 'p';
                    break;

                case 3:
                    c = '[';
                    break;

                default:
                    c = '9';
                    break;
            }
            ac[j] = (char)(ac[j] ^ c);
        }
        return new String(ac);
    }

}
