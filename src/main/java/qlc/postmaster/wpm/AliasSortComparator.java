package qlc.postmaster.wpm;

/**
 * Orders the aliases of the default account ignoring case.
 */
class AliasSortComparator extends IgnoreCaseComparator {
    private final UserAliasServlet servlet;

    AliasSortComparator(UserAliasServlet servlet) {
         this.servlet = servlet;
    }
}
