package qlc.postmaster.wpm;

/**
 * Orders the recipients of the account map ignoring case.
 */
class RecipientSortComparator extends IgnoreCaseComparator {
    private final UsersAccountsServlet servlet;

    RecipientSortComparator(UsersAccountsServlet servlet) {
         this.servlet = servlet;
    }
}
