// Stand-in for the QSM host's qlc.qsm.wpm.SessionInUseException (the host program is not served by any registry):
// the user already has a live web session elsewhere; creationTime says when that one was made.
package qlc.qsm.wpm;

public class SessionInUseException extends Exception {

    public long creationTime;

    public SessionInUseException(long creationTime) {
        super();
        this.creationTime = creationTime;
    }
}
