package qlc.postmaster.wpm;

/**
 * Orders the recipients of a rule ignoring case.
 */
class EntryNameComparator extends IgnoreCaseComparator {
    private final UsersRegularServlet servlet;

    EntryNameComparator(UsersRegularServlet servlet) {
         this.servlet = servlet;
    }
}
