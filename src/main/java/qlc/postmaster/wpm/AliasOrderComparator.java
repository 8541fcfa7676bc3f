package qlc.postmaster.wpm;

import javax.servlet.http.HttpServlet;

/**
 * Orders names and addresses (aliases of an account, account addresses) ignoring case.
 */
class AliasOrderComparator extends IgnoreCaseComparator {
    private final HttpServlet servlet;

    AliasOrderComparator(UserAliasServlet servlet) {
         this.servlet = servlet;
    }

    AliasOrderComparator(ReportsStatsServlet servlet) {
         this.servlet = servlet;
    }
}
