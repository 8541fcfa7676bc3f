package qlc.postmaster.wpm;

/**
 * Orders the whitelisted senders ignoring case.
 */
class UserNameComparator extends IgnoreCaseComparator {
    UserNameComparator(UsersRegularServlet servlet) {
    }
}
