/*
 * Checked exception that carries only a message, passed to Exception.
 */
package qlc.postmaster.mail.filter;

public class PostmasterException  extends Exception  {
    public PostmasterException(String message) {
        super(message);
    }
}
