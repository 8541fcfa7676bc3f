// Stand-in for the QSM host's qlc.qsm.wpm.ValidationFailureException (the host program is not served by any registry):
// a request value failed validation (unchecked).
package qlc.qsm.wpm;

public class ValidationFailureException extends RuntimeException {

    public ValidationFailureException() {
        super();
    }

    public ValidationFailureException(String message) {
        super(message);
    }
}
