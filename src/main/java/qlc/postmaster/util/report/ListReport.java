/*
 * Writes a report of two preference lists and two enabled flags, all read statically from
 * PrefsStore, into the given PrintWriter, with every label produced by the local decode helper.
 * printReport prints the alt-enabled flag, then the second list, then the enabled flag, then the
 * first list, then blank lines. Any exception stops the output silently. isEnabled always answers
 * true and reset does nothing.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.ArrayList;

import qlc.postmaster.prefs.PrefsStore;

/**
 * ListReport - Generates a report on the two preference lists and
 * their enabled states.
 */
public class ListReport implements Report {

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    public boolean printReport(PrintWriter p) {
        try {
            p.println(decode(""));
            
            StringBuffer boolIsAltEnabled = new StringBuffer();
            boolIsAltEnabled.append(decode(""));
            // Picks one of two decoded labels according to PrefsStore.isAltEnabled().
            boolIsAltEnabled.append((PrefsStore.isAltEnabled()) ?
                decode("") : decode(""));
            
            p.println(boolIsAltEnabled.toString());

            ArrayList acceptedSenders = PrefsStore.getSecondList();
        
            p.print(decode(""));
            for (int i=0; i < acceptedSenders.size(); i++) {
                // Each element is cast to String and followed by a space, so the line ends with a
                // trailing space; a non-String element throws ClassCastException, which the outer
                // catch swallows, cutting the report short.
                p.print((String)acceptedSenders.get(i) + " ");
            }
            p.println("");
 
            p.println(decode("") +
                    ((PrefsStore.isEnabled()) ? decode("") : decode("")));
        
            ArrayList excludedSenders = PrefsStore.getFirstList();
            
            p.print(decode(""));
            for (int i=0; i < excludedSenders.size(); i++) {
                p.print((String)excludedSenders.get(i) + " ");
            }
            p.println("");
            p.println("");
            p.println("");

            
        } catch ( Exception e ) {
        	// errors are not reported
        }

        // Returns true even when an exception ended the output early.
        return true;
    }

	private static String decode(String x) {
		char[] bla = x.toCharArray();
		for (int i=0;i<bla.length;i++) {
			// XORs each character with the key entry at i%5, so index 6 uses 83; running the
			// result through again restores the input.
			bla[i] ^= new int[] {44, 83, 123, 51, 66}[i%5];
		}
		return new String(bla);
	}
}
