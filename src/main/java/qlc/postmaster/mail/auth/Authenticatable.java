/*
 * Contract for objects that can be switched on or off and asked to authenticate.
 */
package qlc.postmaster.mail.auth;

public interface Authenticatable {
    public boolean authenticate() throws AuthException;
    public void setEnabled( boolean flag );
    public boolean isEnabled();
    
}
