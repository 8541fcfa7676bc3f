package qlc.postmaster.wpm;

/**
 * Orders the recipients of a rule ignoring case.
 */
class EntryNameComparator extends IgnoreCaseComparator {
    EntryNameComparator(UsersRegularServlet servlet) {
    }
}
