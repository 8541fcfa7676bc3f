// Stand-in for the QSM host's qlc.qsm.wpm.UserNotFoundException (the host program is not served by any registry):
// no web session with the given id, so no user for it.
package qlc.qsm.wpm;

public class UserNotFoundException extends Exception {

    public UserNotFoundException() {
        super();
    }
}
