package qlc.postmaster.mail.process;

/**
 * <p>
 * <code>ProcessException</code> instances are thrown when an error
 * condition occurs during the execution of a mail process.  The exception
 * always includes a short message to indicate what problem occurred.
 * </p>
 *
 */

public class ProcessException extends Exception {

	/**
	 * Creates a new <code>ProcessException</code>.
	 * @param err the detail message for the new <code>Exception</code>.
	 */
	public ProcessException(String err) {
		super(err);
	}
}
