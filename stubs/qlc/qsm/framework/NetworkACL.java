// Stand-in for the QSM host's class qlc.qsm.framework.NetworkACL; not part of PostMaster.
// A list of host/address patterns with '*' wildcards. In GRANT mode only what matches a pattern
// is let in, in DENY mode all but what matches; with no mode set the list restricts nothing.
package qlc.qsm.framework;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import qlc.qsm.util.Matcher;

public class NetworkACL {
    public static final int GRANT = 1;
    public static final int DENY = 2;

    protected Vector accessList = new Vector();
    protected Matcher matcher = new Matcher();

    private int mode = 0;

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized int getMode() {
        return mode;
    }

    /** Adds a pattern unless the list has it already; answers whether it was added. */
    public synchronized boolean addPattern(String pattern) {
        if (pattern == null || accessList.contains(pattern)) {
            return false;
        }
        accessList.addElement(pattern);
        return true;
    }

    /** Answers whether the pattern was in the list. */
    public synchronized boolean removePattern(String pattern) {
        return accessList.removeElement(pattern);
    }

    public synchronized Enumeration elements() {
        return ((Vector) accessList.clone()).elements();
    }

    /** Answers whether the host name or address may pass. */
    public synchronized boolean check(String host) {
        return decide(matches(host));
    }

    /** Answers whether the address may pass; it is tried as a number and, where a pattern holds a letter, by name. */
    public synchronized boolean check(InetAddress address) {
        boolean matched = matches(address.getHostAddress());
        if (!matched && hasNamePattern()) {
            matched = matches(address.getHostName());
        }
        return decide(matched);
    }

    private boolean decide(boolean matched) {
        if (mode == GRANT) {
            return matched;
        }
        if (mode == DENY) {
            return !matched;
        }
        return true;
    }

    private boolean matches(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < accessList.size(); i++) {
            if (matcher.match((String) accessList.elementAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNamePattern() {
        for (int i = 0; i < accessList.size(); i++) {
            String pattern = (String) accessList.elementAt(i);
            for (int j = 0; j < pattern.length(); j++) {
                if (Character.isLetter(pattern.charAt(j))) {
                    return true;
                }
            }
        }
        return false;
    }
}
