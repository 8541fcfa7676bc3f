package qlc.postmaster.wpm;

/**
 * Orders the blacklisted senders ignoring case.
 */
class BlacklistComparator extends IgnoreCaseComparator {
    private final UsersRegularServlet servlet;

    BlacklistComparator(UsersRegularServlet servlet) {
         this.servlet = servlet;
    }
}
