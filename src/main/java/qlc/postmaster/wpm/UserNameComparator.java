package qlc.postmaster.wpm;

import java.util.Comparator;

/**
 * Orders the whitelisted senders ignoring case.
 */
class UserNameComparator implements Comparator {
    private final UsersRegularServlet servlet;

    UserNameComparator(UsersRegularServlet servlet) {
         this.servlet = servlet;
    }

    public int compare(Object obj1, Object obj2) {
       String name1 = (String)obj1;
       String name2 = (String)obj2;
       return name1.compareToIgnoreCase(name2);
    }

    public boolean equals(Object obj){ return false; }
}
