package qlc.postmaster.wpm;

/**
 * Orders names and addresses (aliases of an account, account addresses) ignoring case.
 */
class AliasOrderComparator extends IgnoreCaseComparator {
    AliasOrderComparator(UserAliasServlet servlet) {
    }

    AliasOrderComparator(ReportsStatsServlet servlet) {
    }
}
