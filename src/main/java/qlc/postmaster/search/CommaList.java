/*
 * Keeps an input string and a copy of it without its first comma-separated item, in a Hashtable
 * subclass whose constructors only fill these string fields.
 */
package qlc.postmaster.search;

import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * FileName : CommaList.java
 *
 */
public class CommaList extends Hashtable {
    public String rawList = "";
    public String joined = "";
    public static boolean flowFlag;

    public CommaList() {
        
    }

    public CommaList(String in) {
        super();

        rawList = in;
        joined = new String();

        boolean first = true;
        StringTokenizer st = new StringTokenizer(rawList, ",");

        // The first token is skipped, the remaining ones are joined with commas
        while (st.hasMoreTokens()) {
            // Example: "a,b,c" gives "b,c"; StringTokenizer skips empty items, so "a,,b" gives
            // "b", and a single item gives "".
            String token = st.nextToken();

            if (first) {
                first = false;
                continue;
            }

            joined = joined.concat(token);

            if (st.hasMoreTokens()) {
                joined = joined.concat(",");
            }
        }
    }
}
