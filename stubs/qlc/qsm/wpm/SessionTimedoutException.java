// Stand-in for the QSM host's qlc.qsm.wpm.SessionTimedoutException (the host program is not served by any registry):
// the web session was idle longer than the host's time-out.
package qlc.qsm.wpm;

public class SessionTimedoutException extends PMSessionException {

    public SessionTimedoutException() {
        super();
    }
}
