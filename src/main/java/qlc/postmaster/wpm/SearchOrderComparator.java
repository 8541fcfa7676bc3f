package qlc.postmaster.wpm;

/**
 * Orders the account addresses of a search ignoring case.
 */
class SearchOrderComparator extends IgnoreCaseComparator {
    private final ReportsStatsServlet servlet;

    SearchOrderComparator(ReportsStatsServlet servlet) {
         this.servlet = servlet;
    }
}
