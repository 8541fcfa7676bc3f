package qlc.postmaster.wpm;

/**
 * Orders account addresses ignoring case.
 */
class AccountOrderComparator extends IgnoreCaseComparator {
    AccountOrderComparator(UsersAccountsServlet servlet) {
    }
}
