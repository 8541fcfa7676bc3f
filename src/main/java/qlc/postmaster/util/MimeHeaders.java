/*
 * Stores MIME headers as a map from each name to a Vector of its values, plus a Vector of names in
 * first-insertion order. putHeader appends values, getHeader and getValue read them by
 * case-insensitive name, and replaceHeader and removeheader change or drop entries. The reader
 * constructor passes this object to HeaderParser as the sink that receives parsed headers. print
 * and toString write each name with all of its values, in insertion order.
 */
package qlc.postmaster.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import postmaster.client.PMConf;

public final class MimeHeaders implements HeaderSink {
    
    public static final String SEPARATOR = "";
    
    /**
     * Keys keep the case they were first stored with; every lookup except putHeader compares
     * lowercased names.
     */
    private Hashtable headers = new Hashtable();
    /**
     * Keeps print order; putHeader and removeheader keep it in step with the map.
     */
    Vector headerNames = new Vector();
    
    public MimeHeaders() { }
    
    /**
     * Fills this instance during construction; an IOException from the reader propagates to the
     * caller.
     */
    public MimeHeaders(BufferedReader in) throws IOException {
        HeaderParser hp = new HeaderParser();
        hp.parse(in,this);
    }
    
    /**
     * Only Prints A Debug Message When Debugging Is Enabled
     * @param name String
     * @param argument String
     */
    public void addHeader(String name, String argument) {
    	// Nothing is stored, so headers passed here never reach getHeader or print.
    	if(PMConf.debugEnabled)
    		System.out.println(decodeString(""));
    }

    
    public void putHeader(String name, String value) {
        // containsKey is case-sensitive, so "Subject" and "subject" become separate entries, and
        // later lookups return whichever key the enumeration reaches first.
        if(headers.containsKey(name)) {
            Vector vector = (Vector)headers.get(name);
            vector.addElement(value);
            headers.put(name, vector);
        } else {
            headerNames.addElement(name);
            Vector vector = new Vector();
            vector.addElement(value);
            headers.put(name, vector);
        }
    }
    
    public String getHeader(String name) {
        return getValue(name,0);
    }
    
    public String getHeader(String name, int number) {
        // number is 1-based here, so getHeader(name, 1) matches getHeader(name).
        return getValue(name,number - 1);
    }
    
    /**
     * Gets The Value Of A Header.
     * First Call Decides If The Header Has More Than One Value
     * @param name String
     * @param number int
     * @return String
     */
    public String getValue(String name, int number) {
        int numHeads = isHeaderPresent(name);
        // Returns null when the header is absent or the index is past the end; with 2 values,
        // number 2 fails because 2 > 1.
        if(numHeads < 1 || number > numHeads - 1) return null;
        Vector heads = getVector(name);
        return (String)heads.elementAt(number);
    }
    
    /**
     * Returns the number of values for the first case-insensitive match, or 0 when absent, rather
     * than a true/false answer.
     */
    public int isHeaderPresent(String name) {
        Enumeration headerNames = headers.keys();
        int count = 0;
        while(headerNames.hasMoreElements()) {
            String x = (String)headerNames.nextElement();
            if(x.toLowerCase().equals(name.toLowerCase())) {
                count = ((Vector)headers.get(x)).size();
                break;
            }
       }
       return count;
    }
    

    public Vector getVector(String name) {
        Enumeration headerNames = headers.keys();
        while(headerNames.hasMoreElements()) {
            String x = (String)headerNames.nextElement();
            if(x.toLowerCase().equals(name.toLowerCase())) {
                return (Vector)headers.get(x);
            }
        }
        return null;
    }
    
    /**
     * Walks headerNames instead of the map keys so that output follows insertion order.
     */
    public void print(PrintStream out) {
        for(int i = 0; i < headerNames.size(); i++) {
        	String temp = (String)headerNames.elementAt(i);
            Vector vector = (Vector)headers.get(temp);
            for(int numHeads=0; numHeads < vector.size(); numHeads++) {
                out.println(temp+decodeString("")+vector.elementAt(numHeads));
            }
        }
    }
    
    /**
     * Only the first matching key found is removed.
     */
    public void removeheader(String name) {
        Enumeration headerNames = headers.keys();
        while(headerNames.hasMoreElements()) {
            String x = (String)headerNames.nextElement();
            if(x.toLowerCase().equals(name.toLowerCase())) {
                headers.remove(x);
                // The local Enumeration shadows the field, so this.headerNames is needed to reach
                // the name list.
                this.headerNames.removeElement(x);
                this.headerNames.trimToSize();
                return;
            }
        }
    }
    
    public void replaceHeader(String name, String value) {
        // When the header is absent, a new entry is stored under this lowercased name. When it is
        // present, the existing key keeps its case and print position, and all of its values are
        // replaced by the one value.
        name = name.toLowerCase().trim();
        if(isHeaderPresent(name) == 0) {
            putHeader(name, value);
            return;
        }
        Enumeration headerNames = headers.keys();
        while(headerNames.hasMoreElements()) {
            String orig = (String)headerNames.nextElement();
            String xed_ml = orig.toLowerCase().trim();
            if(xed_ml.equals(name)) {
                Vector vector = new Vector();
                vector.addElement(value);
                headers.put(orig, vector);
                return;
            }
        }
    }
    
    public String toString() {
        ByteArrayOutputStream test = new ByteArrayOutputStream();
        PrintStream output = new PrintStream(test);
        this.print(output);
        // This deprecated String constructor turns each byte into a char with high byte 0, so it
        // does not decode multi-byte text.
        return new String(test.toByteArray(),0);
    }
    
    /**
     * Same scheme as the other decodeString helpers, using this class's own five XOR values.
     */
    private static String decodeString(String string) {
        char[] input = string.toCharArray();
        int x1 = input.length;
        boolean b = x1 > 1;
        int i = 0;
        while(true) {
            if (b) {
                if (i >= x1) break;
                b = false;
            } else {
                char[] key = input;
                int offset = i;
                for (;;) {
                    char c = key[offset];
                    int num5;
                    switch (i % 5) {
                        case 0: num5 = 92; break;
                        case 1: num5 = 40; break;
                        case 2: num5 = 48; break;
                        case 3: num5 = 110; break;
                        default: num5 = 100; break;
                    }
                    key[offset] = (char) (c ^ num5);
                    ++i;
                    if (x1 != 0) {
                        break;
                    }
                    key = input;
                    offset = x1;
                }
                b = true;
            }
        }
        return new String(input);
    }
}
