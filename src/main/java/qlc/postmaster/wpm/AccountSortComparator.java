package qlc.postmaster.wpm;

/**
 * Orders account addresses ignoring case.
 */
class AccountSortComparator extends IgnoreCaseComparator {
    private final UsersAccountsServlet servlet;

    AccountSortComparator(UsersAccountsServlet servlet) {
         this.servlet = servlet;
    }
}
