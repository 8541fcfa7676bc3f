package qlc.postmaster.wpm;

import java.util.Comparator;

/**
 * Orders the blacklisted senders ignoring case.
 */
class BlacklistComparator implements Comparator {
    private final UsersRegularServlet servlet;

    BlacklistComparator(UsersRegularServlet servlet) {
         this.servlet = servlet;
    }

    public int compare(Object obj1, Object obj2) {
       String name1 = (String)obj1;
       String name2 = (String)obj2;
       return name1.compareToIgnoreCase(name2);
    }

    public boolean equals(Object obj){ return false; }
}
