package qlc.postmaster.wpm;

import java.util.Comparator;

import javax.servlet.http.HttpServlet;

/**
 * Orders names and addresses (aliases of an account, account addresses) ignoring case.
 */
class AliasOrderComparator implements Comparator {
    private final HttpServlet servlet;

    AliasOrderComparator(UserAliasServlet servlet) {
         this.servlet = servlet;
    }

    AliasOrderComparator(ReportsStatsServlet servlet) {
         this.servlet = servlet;
    }

    public int compare(Object obj1, Object obj2) {
       String name1 = (String)obj1;
       String name2 = (String)obj2;
       return name1.compareToIgnoreCase(name2);
    }

    public boolean equals(Object obj){ return false; }
}
