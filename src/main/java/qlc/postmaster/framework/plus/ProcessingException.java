/*
 * Checked exception that carries only a message string.
 */
package qlc.postmaster.framework.plus;

public class ProcessingException extends java.lang.Exception {

    public ProcessingException(String msg) {
        super(msg);
    }

}
