/*
 * Authenticates a user by opening a POP3 connection to the configured host and port, fetching a
 * listing and searching it for one expected line; a true result means that line was present. Each
 * step is logged through a LogManager fetched from the PostMasterBootstrap registry.
 * setEnabled(true) must be called first, otherwise authenticate returns false without connecting.
 * The host field chooses the server, while inside authenticate the domain field only appears in
 * log text.
 */
package qlc.postmaster.mail.auth;

import java.io.IOException;
import java.util.Vector;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.TransferListener;
import qlc.postmaster.mail.delivery.Pop3Client;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

public class MailAuthenticator implements ServerSettings, Authenticatable, TransferListener {
    private String user;
    private int port;
    private String host;
    private String domain;
    private boolean authenticated = false;
    private boolean enabled = false;
    private String password;
    private int timeout;
    private String mailbox;
    
    public MailAuthenticator() {
    }
    
    public int getPort() {
        return port;
    }
    
    public void setPort( int port ) {
        this.port = port;
    }
    
    public void setUser( String user ) {
        this.user = user;
    }
    
    public String getUser() {
        return user;
    }
    
    public int getType() {
        return ServerSettings.TYPE_4;
    }
    
    public boolean authenticate() throws AuthException {
        // Works on local copies of user, host and port, so setter calls made during the attempt do
        // not change which server or user it uses.
        String username = user;
        String dom = host;
        int portnum = port;
        authenticated = false;
        // A disabled instance returns false before any logging or network use.
        if ( !enabled ) { return false; }
        // The registry entry is looked up by a decoded key and cast; an entry of another type
        // would throw ClassCastException here.
        LogManager mgr = (LogManager) PostMasterBootstrap.getRegistered( decryptString( "" ) );
        Logger log = mgr.openLog( DefinedLogConfig.logSlot2 );
        Pop3Client pc = new Pop3Client( dom, portnum );
        boolean connected;
        // An IOException from connect is not turned into an AuthException; it is logged at level 5
        // and reported as false, as is a false result from connect.
        try {
            connected = pc.connect();
        }
        catch ( IOException ix ) {
            
            log.log( 5, decryptString( "" ) + username + "" + portnum );
            return false;
        }
        if ( !connected ) { log.log( 5, decryptString( "" ) + username + "" + portnum ); return false; }
        log.log( domain + decryptString( "" ) + username + decryptString( "" ) );
        connected = pc.retrieveList();
        // From this point the POP3 session is open, so every exit calls quit before returning.
        if ( !connected ) { log.log( decryptString( "" ) ); pc.quit(); return false; }
        boolean hit = false;
        Vector v = pc.getLines();
        // Compares each listing line case-insensitively with one decoded value and stops at the
        // first match; an empty listing leaves hit false.
        for ( int i = 0; i < v.size(); i++ ) {
            if ( ( (String) v.get( i ) ).equalsIgnoreCase( decryptString( "" ) ) ) { hit = true; break; }
        }
        if ( hit ) {
            // The reply to sending the host string only picks which log messages are written
            // below; the method returns true whatever the reply is.
            String mailboxsize = pc.sendForResponse( dom );
            // replies with one of the first four prefixes are logged at level 6, the others at level 5
            boolean firstGroup = false;
            if ( mailboxsize.startsWith( decryptString( "" ) )
                || mailboxsize.startsWith( decryptString( "" ) )
                || mailboxsize.startsWith( decryptString( "" ) )
                || mailboxsize.startsWith( decryptString( "" ) ) ) {
                firstGroup = true;
            }
            else if ( !( mailboxsize.startsWith( decryptString( "" ) )
                || mailboxsize.startsWith( decryptString( "" ) )
                || mailboxsize.startsWith( decryptString( "" ) )
                || mailboxsize.startsWith( decryptString( "" ) ) ) ) {
                log.log( 6, decryptString( "" ) + username + decryptString( "" ) + domain );
            }
            if ( firstGroup ) { log.log( 6, decryptString( "" ) + domain ); } else {
                log.log( 5, decryptString( "" ) + domain );
            }
            pc.quit();
            log.log( decryptString( "" ) + domain + decryptString( "" ) + username );
            return true;
        }
        else {
            
            log.log( 5, domain + decryptString( "" ) + username + decryptString( "" ) );
            pc.quit();
            return false;
        }
    }
    
    public boolean usesTls() {
        return false;
    }
    
    public void setStartTls( boolean b ) {
        
    }
    
    public String getDomain() {
        return domain;
    }
    
    public void setDomain( String domain ) {
        this.domain = domain;
    }
    
    public String getMailbox() {
        return mailbox;
    }
    
    public void setHost( String host ) {
        this.host = host;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setEnabled( boolean flag ) {
        this.enabled = flag;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setActive( boolean flag ) {
        this.authenticated = true;
    }

    // XOR-decodes the characters with a five-value key; the first character is always read,
    // so the input must not be empty
    private static String decryptString(String str) {
        if (str.length() == 0) return str;
        final char[] dats = str.toCharArray();
        final int len = dats.length;
        int i = 0;
        do {
            // The key repeats every five characters: indexes 0 and 5 use 65, index 3 uses 79 and
            // index 4 uses 55.
            switch (i % 5) {
                case 0:
                    dats[i] = (char)(65 ^ dats[i]);
                    break;
                case 1:
                    dats[i] = (char)(34 ^ dats[i]);
                    break;
                case 2:
                    dats[i] = (char)(44 ^ dats[i]);
                    break;
                case 3:
                    dats[i] = (char)(79 ^ dats[i]);
                    break;
                default:
                    dats[i] = (char)(55 ^ dats[i]);
                    break;
            }
            i++;
        } while (i < len);

        return new String(dats);
    }
}
