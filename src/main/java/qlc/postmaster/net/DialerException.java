/*
 * Checked exception with an optional message, declared by Dialer's connect, disconnect and close.
 */
package qlc.postmaster.net;

public class DialerException extends Exception  {
    public DialerException(String s)
    {
        super(s);
    }

    public DialerException()
    {
    }
}
