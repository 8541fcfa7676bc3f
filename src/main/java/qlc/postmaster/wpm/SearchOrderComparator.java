package qlc.postmaster.wpm;

/**
 * Orders the account addresses of a search ignoring case.
 */
class SearchOrderComparator extends IgnoreCaseComparator {
    SearchOrderComparator(ReportsStatsServlet servlet) {
    }
}
