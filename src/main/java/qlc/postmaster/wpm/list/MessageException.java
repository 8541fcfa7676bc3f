/*
 * Checked exception for message-list errors; the optional wrapped Exception is kept in its own
 * field, not as Throwable's cause.
 */
package qlc.postmaster.wpm.list;

public class MessageException extends Exception {
    Exception cause = null;

	public MessageException(String m) {
		super(m);
	}

        public MessageException(String m, Exception e) {
                super(m);
                this.cause = e;
	}

        public Exception getWrappedException() {
             return cause;
        }
}
