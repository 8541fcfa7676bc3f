package qlc.postmaster.wpm;

/**
 * Orders the recipients of the account map ignoring case.
 */
class RecipientSortComparator extends IgnoreCaseComparator {
    RecipientSortComparator(UsersAccountsServlet servlet) {
    }
}
