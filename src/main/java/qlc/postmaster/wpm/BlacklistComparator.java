package qlc.postmaster.wpm;

/**
 * Orders the blacklisted senders ignoring case.
 */
class BlacklistComparator extends IgnoreCaseComparator {
    BlacklistComparator(UsersRegularServlet servlet) {
    }
}
