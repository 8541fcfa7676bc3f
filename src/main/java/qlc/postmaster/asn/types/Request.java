/*
 * Models a tagged request made of an integer version, a byte-array label and a Choice. readFrom
 * decodes these three from a TaggedValue wrapping a PdfArray in that order. toSequence writes them
 * back in the same order under tag 96. The copy constructor copies the label array and copies the
 * Choice through Choice's own copy constructor.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;
import qlc.postmaster.ber.TwoCode;

public class Request {
    public int version;

    public Choice choice;

    public byte label[];

    public Request(Request request) {
        choice = new Choice();
        version = request.version;
        // Requires request.label to be non-null; readFrom ensures this by replacing a null label
        // with an empty array.
        label = new byte[request.label.length];
        System.arraycopy(request.label, 0, label, 0, request.label.length);
        choice = new Choice(request.choice);
    }

    public Request() {
        choice = new Choice();
    }

    public void readFrom(CodecBase sequence) {
        TaggedValue sequence2 = (TaggedValue)sequence;
        PdfArray pdfarray = (PdfArray)sequence2.getInner();
        // With fewer than three elements the method returns without touching version, label or
        // choice, so their previous values remain.
        if(pdfarray.size()<3) return;
        TwoCode tcode = (TwoCode)pdfarray.get(0);
        version = tcode.getValue();
        if(PMConf.debugEnabled) {
            System.out.println(xorChars("") + version);
        }
        OctetString octetstring = (OctetString)pdfarray.get(1);
        label = octetstring.getData();
        if(PMConf.debugEnabled) {
            System.out.println(xorChars("") + label);
        }
        // A null label becomes a zero-length array so that the copy constructor can read its
        // length.
        if(label==null) {
            label = new byte[0];
        }
        TaggedValue tv = (TaggedValue)pdfarray.get(2);
        choice.readFrom(tv);
    }

    public CodecBase toSequence() {
        PdfArray pdfarray = new PdfArray();
        TwoCode sequence2 = new TwoCode(version);
        pdfarray.add(sequence2);
        OctetString sequence3 = new OctetString(label);
        pdfarray.add(sequence3);
        CodecBase sequence4 = choice.toSequence();
        pdfarray.add(sequence4);
        // 96 is 0x60, whose low five bits give tag number 0. The third element is whatever
        // Choice.toSequence returns, which is null for state 3.
        return new TaggedValue(96,pdfarray,true);
    }

    // Decodes an obfuscated string literal.
    private static String xorChars(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        // This helper uses the same rotating five-character XOR as the other helpers but with its
        // own key; for example index 5 wraps back to the case 0 key.
        for(int j = 0; j < i; j++) {
            char c;
            switch(j % 5) {
                case 0:
                    c = '@';
                    break;

                case 1:
                    c = '`';
                    break;

                case 2:
                    c = ')';
                    break;

                case 3:
                    c = '\006';
                    break;

                default:
                    c = '^';
                    break;
            }
            ac[j] = (char)(ac[j] ^ c);
        }
        return new String(ac);
    }

}
