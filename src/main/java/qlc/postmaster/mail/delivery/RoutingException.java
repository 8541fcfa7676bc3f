/*
 * Checked exception that carries only a caller-supplied message, with no cause attached.
 */
package qlc.postmaster.mail.delivery;

public class RoutingException extends Exception {
    
    public RoutingException( String msg ) {
        super( msg );
    }
}
