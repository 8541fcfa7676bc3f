// Stand-in for the QSM host's qlc.qsm.wpm.PMSessionException (the host program is not served by any registry):
// base of the checked errors of validating a web session.
package qlc.qsm.wpm;

public class PMSessionException extends Exception {

    public PMSessionException() {
        super();
    }
}
