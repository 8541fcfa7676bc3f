/*
 * Checked exception carrying a problem message; only code in this package can construct it.
 */
package qlc.postmaster.mail.auth;

public class AuthException extends Exception {

    AuthException( String problem ) {
        super( problem );
    }
}
