package qlc.postmaster.wpm;

/**
 * Orders the recipients of an account ignoring case.
 */
class RecipientOrderComparator extends IgnoreCaseComparator {
    private final UserAliasServlet servlet;

    RecipientOrderComparator(UserAliasServlet servlet) {
         this.servlet = servlet;
    }
}
