/*
 * Holds the settings of one server connection in mutable fields with getters and setters, and
 * always reports ServerSettings type 3. The name and description accessors read and write the same
 * label field, so setName and setLabel are interchangeable. The protocol name table is filled once
 * during class initialisation by running each entry through this class's own XOR decoder.
 */
package qlc.postmaster.mail.auth;

import java.net.InetAddress;

import qlc.postmaster.net.SocketConnection;

/**
 * A struct-style class that holds the info for a given server.
 */
public class ConnectionInfo implements ServerSettings {
    
    /**
     * Default values for the settings; the no-argument constructor does not apply them, so every
     * field starts at its Java default of null, zero or false.
     */
    public static final String DEFAULT_HOST = "";
    
    public static final String DEFAULT_USER = "";
    
    public static final String DEFAULT_PASSWORD = "";
    
    public static final String DEFAULT_DOMAIN = "";
    
    public static final String DEFAULT_MAILBOX = "";


    /**
     * Built during static initialisation, so decryptString runs before any instance exists; the
     * array reference is final but its elements can still be reassigned.
     */
    public static final String[] PROTOCOL_NAMES = new String[] {
        decryptString(""),
        decryptString(""),
        decryptString(""),
        decryptString(""),
        decryptString(""),
    };
    
    
    private String label;
    private int port;
    private boolean connected;
    private String serverName;
    private InetAddress address;
    private SocketConnection connection;
    private String domain;
    private String user;
    private String mailbox;
    
    public ConnectionInfo() {}
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel( String label ) {
        this.label = label;
    }
    
    /**
     * Alias for the label; setName writes the same field, so a name and a label can never differ.
     */
    public String getName() {
        return getLabel();
    }

    public void setName( String name ) {
        setLabel( name );
    }

    public String getDescription() {
        return getLabel();
    }

    /**
     * The host is kept in the field serverName.
     */
    public String getHost() {
        return serverName;
    }

    public void setHost( String host ) {
        this.serverName = host;
    }

    public int getPort() {
        return port;
    }
    
    public void setPort( int port ) {
        this.port = port;
    }
    
    public int getType() {
        return ServerSettings.TYPE_3;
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
    
    public void setMailbox( String mailbox ) {
        this.mailbox = mailbox;
    }
    
    public String getUser() {
        return user;
    }
    
    public void setUser( String user ) {
        this.user = user;
    }

    // XOR-decodes the characters with a five-value key; the first character is always read,
    // so the input must not be empty
    private static String decryptString(String str) {
        // Returns empty input as is, because the do-while below reads the first element before it
        // tests the length.
        if (str.length() == 0) return str;
        final char[] dats = str.toCharArray();
        final int len = dats.length;
        int i = 0;
        do {
            // The key repeats every five characters: indexes 0 and 5 use 60, index 2 uses 79 and
            // index 4 uses 64.
            switch (i % 5) {
                case 0:
                    dats[i] = (char)(60 ^ dats[i]);
                    break;
                case 1:
                    dats[i] = (char)(41 ^ dats[i]);
                    break;
                case 2:
                    dats[i] = (char)(79 ^ dats[i]);
                    break;
                case 3:
                    dats[i] = (char)(93 ^ dats[i]);
                    break;
                default:
                    dats[i] = (char)(64 ^ dats[i]);
                    break;
            }
            i++;
        } while (i < len);

        return new String(dats);
    }
}
