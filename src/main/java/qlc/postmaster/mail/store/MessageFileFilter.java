/*
 * Accepts a file name only if it has at least three dot-separated parts, the first parsing as a
 * long and the second as an int; a missing part or a failed parse rejects it.
 */
package qlc.postmaster.mail.store;

import java.io.File;
import java.io.FilenameFilter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MessageFileFilter implements FilenameFilter {

    public MessageFileFilter(FileMailFolder owner) {
        this.owner = owner;
    }

    public boolean accept(File dir, String name) {
        try {
            // StringTokenizer skips empty tokens, so 12..3.x is read as 12, 3 and x and accepted.
            StringTokenizer stringtokenizer = new StringTokenizer(name, ".");
            try {
                @SuppressWarnings("unused")
				Long time = Long.parseLong(stringtokenizer.nextToken());
                @SuppressWarnings("unused")
				int i = Integer.parseInt(stringtokenizer.nextToken());
                @SuppressWarnings("unused")
				String s1 = stringtokenizer.nextToken();
            } catch (NumberFormatException _ex) {
                return false;
            }
            return true;
        } catch (NoSuchElementException _ex) {
            return false;
        }
    }

    private final FileMailFolder owner;
}
