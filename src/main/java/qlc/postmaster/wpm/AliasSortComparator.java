package qlc.postmaster.wpm;

/**
 * Orders the aliases of the default account ignoring case.
 */
class AliasSortComparator extends IgnoreCaseComparator {
    AliasSortComparator(UserAliasServlet servlet) {
    }
}
