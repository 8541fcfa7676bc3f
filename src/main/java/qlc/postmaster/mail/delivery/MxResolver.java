package qlc.postmaster.mail.delivery;

import injektilo.net.dns.DnsConnection;
import injektilo.net.dns.DnsException;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.qsm.log.Logger;

/**
 *
 * Queries a list of dns servers for the records of a given host.
 *
 */
public class MxResolver {

    /**
     *  attempts to resolve the records of a given host name.  Returns
     *  a Vector holding the fifth field of each record found, or the
     *  host name itself when it is a numeric address.
     *  
     *  @param hostName the host to lookup.
     *  @param nsList an ArrayList of the DNS servers to query.
     *  @param log the log file for reporting errors/warnings/info.
     *  @return a Vector of Strings, or null on error.
     */
    public static Vector resolveMx(
        String hostName, ArrayList nsList, Logger log 
    ) {
        Vector records = new Vector();
        if ( isNumericAddress( hostName ) ) {
            records.add( hostName );
            return records;
        }
        DnsConnection dc = null;
        int numServers = nsList.size();
        int failures = 0;
        // the first server that answers decides the result
        for ( int i = 0; i < numServers; i++ ) {
            try {
                if ( PMConf.m ) { System.out.println( decryptString( "" ) + nsList.get( i ) ); }
                log.log( 7, decryptString( "" ) + (String) nsList.get( i ) + decryptString( "" ) + 
                hostName + "" );
                dc = new DnsConnection( (String) nsList.get( i ) );
            }
            catch ( DnsException dex ) {
                if ( PMConf.m ) { System.out.println( dex.getMessage() ); }
                log.log( 7, decryptString( "" ) + (String) nsList.get( i ) + decryptString( "" ) + 
                hostName + "" );
                failures++;
                continue;
            }
            try {
                records = dc.lookup( hostName, 1 );
                if ( records.size() == 0 ) { return null; }
            }
            catch ( DnsException dex ) {
                log.log( 7, decryptString( "" ) + (String) nsList.get( i ) + decryptString( "" ) + 
                hostName + "" );
                failures++;
                continue;
            }
            break;
        }
        if ( failures == numServers ) { return null; }
        int ceil = records.size();
        log.log( 7, decryptString( "" ) + hostName + decryptString( "" ) + 
        ceil + "" );
        Vector ipAddrs = new Vector();
        
        for ( int toke = 0; toke < ceil; toke++ ) {
            StringTokenizer st = new StringTokenizer( records.elementAt( toke ).toString(), "" );
            if ( st.countTokens() != 5 ) { return null; }
            String ip;
            try {
                st.nextElement(); 
                st.nextElement(); 
                st.nextElement(); 
                st.nextElement(); 
                ip = (String) st.nextElement();
                if ( PMConf.m ) { System.out.println( decryptString( "" ) + ip ); }
                ipAddrs.add( ip );
            }
            catch ( Exception e ) {
                
                return null;
            }
            log.log( 7, ip );
            if ( PMConf.m ) { System.out.println( ip ); }
        }
        return ipAddrs;
    }
    
    private static boolean isNumericAddress( String hostName ) {
        int len = hostName.length();
        for ( int i = 0; i < len; i++ ) {
            if ( hostName.charAt( i ) == '.' ) { continue; }
            if ( !Character.isDigit( hostName.charAt( i ) ) ) { return false; }
        }
        if ( PMConf.m ) { System.out.println( decryptString( "" ) + hostName ); }
        return true;
    }

    // XOR-decodes the characters with a five-value key; the first character is always read,
    // so the input must not be empty
    private static String decryptString(String str) {
        if (str.length() == 0) return str;
        final char[] dats = str.toCharArray();
        final int len = dats.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0:
                    dats[i] = (char)(122 ^ dats[i]);
                    break;
                case 1:
                    dats[i] = (char)(13 ^ dats[i]);
                    break;
                case 2:
                    dats[i] = (char)(117 ^ dats[i]);
                    break;
                case 3:
                    dats[i] = (char)(14 ^ dats[i]);
                    break;
                default:
                    dats[i] = (char)(74 ^ dats[i]);
                    break;
            }
            i++;
        } while (i < len);

        return new String(dats);
    }
}
