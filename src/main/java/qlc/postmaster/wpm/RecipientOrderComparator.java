package qlc.postmaster.wpm;

/**
 * Orders the recipients of an account ignoring case.
 */
class RecipientOrderComparator extends IgnoreCaseComparator {
    RecipientOrderComparator(UserAliasServlet servlet) {
    }
}
