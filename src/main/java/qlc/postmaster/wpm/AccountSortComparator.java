package qlc.postmaster.wpm;

/**
 * Orders account addresses ignoring case.
 */
class AccountSortComparator extends IgnoreCaseComparator {
    AccountSortComparator(UsersAccountsServlet servlet) {
    }
}
