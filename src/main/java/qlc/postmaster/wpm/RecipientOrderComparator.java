package qlc.postmaster.wpm;

import java.util.Comparator;

/**
 * Orders the recipients of an account ignoring case.
 */
class RecipientOrderComparator implements Comparator {
    private final UserAliasServlet servlet;

    RecipientOrderComparator(UserAliasServlet servlet) {
         this.servlet = servlet;
    }

    public int compare(Object obj1, Object obj2) {
       String name1 = (String)obj1;
       String name2 = (String)obj2;
       return name1.compareToIgnoreCase(name2);
    }

    public boolean equals(Object obj){ return false; }
}
