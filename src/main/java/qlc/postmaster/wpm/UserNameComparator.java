package qlc.postmaster.wpm;

/**
 * Orders the whitelisted senders ignoring case.
 */
class UserNameComparator extends IgnoreCaseComparator {
    private final UsersRegularServlet servlet;

    UserNameComparator(UsersRegularServlet servlet) {
         this.servlet = servlet;
    }
}
