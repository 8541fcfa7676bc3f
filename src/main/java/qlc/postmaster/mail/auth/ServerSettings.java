/*
 * Common settings contract: a numeric type code, with constants 1 to 4 defined, plus a domain
 * property.
 */
package qlc.postmaster.mail.auth;

/**
 * The basic server settings.
 */
public interface ServerSettings {
    
    public final static int TYPE_1 = 1;

    public final static int TYPE_2 = 2;

    public final static int TYPE_3 = 3;

    public final static int TYPE_4 = 4;

    public int getType();
    
    public String getDomain();
    public void setDomain( String domain );
}
