// Stand-in for the QSM host's qlc.qsm.wpm.NoSuchSessionException (the host program is not served by any registry):
// the request has no web session the host knows.
package qlc.qsm.wpm;

public class NoSuchSessionException extends PMSessionException {

    public NoSuchSessionException() {
        super();
    }
}
