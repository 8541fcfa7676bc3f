package qlc.postmaster.wpm;

/**
 * Orders account addresses ignoring case.
 */
class AccountOrderComparator extends IgnoreCaseComparator {
    private final UsersAccountsServlet servlet;

    AccountOrderComparator(UsersAccountsServlet servlet) {
         this.servlet = servlet;
    }
}
