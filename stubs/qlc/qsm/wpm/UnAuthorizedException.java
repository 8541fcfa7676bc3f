// Stand-in for the QSM host's qlc.qsm.wpm.UnAuthorizedException (the host program is not served by any registry):
// the web session's user lacks the asked right.
package qlc.qsm.wpm;

public class UnAuthorizedException extends PMSessionException {
}
