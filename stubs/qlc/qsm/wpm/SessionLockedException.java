// Stand-in for the QSM host's qlc.qsm.wpm.SessionLockedException (the host program is not served by any registry):
// the web session was locked.
package qlc.qsm.wpm;

public class SessionLockedException extends PMSessionException {

    public SessionLockedException() {
        super();
    }
}
