/*
 * Writes a numbered list of the type-3 ConnectionInfo entries from the registered MailSettings
 * into the given PrintWriter. Each entry shows its label, port and domain. The loop reads entries
 * until nextElement throws and prints a decoded label instead when none were read. Errors are
 * printed as stack traces, and the method always returns true.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;

/**
 * MailboxReport - Generates a report on the currently configured mailboxes.
 */
public class MailboxReport implements Report {

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    public boolean printReport(PrintWriter p) {
        try {
            ConnectionInfo connection;
            Enumeration smtpAuths = null;
            MailSettings settings = (MailSettings)PostMasterBootstrap.getRegistered(decode(""));
            
            // A null result makes the first nextElement call throw NullPointerException, which the
            // inner catch treats as an empty list.
            smtpAuths = settings.getEntriesOfType(3);

            p.println(decode(""));
                
            int count=0;
            connection = null;
            // The loop ends only when nextElement throws, either because the entries are exhausted
            // or because the enumeration is null.
            while( true ) 
            {
                try {
                    connection = (ConnectionInfo)smtpAuths.nextElement();
                } catch (Exception e) {
                    // count 0 means nothing was read, so the decoded label is printed in place of
                    // the list.
                    if( 0 == count )
                        p.println(decode(""));
                    
                    break;
                }
                // The count is raised before printing, so numbering starts at 1.
                count++;
                
                //print the entry into the report
                p.println(count + decode("") + 
                        connection.getLabel() + "" +
                        connection.getPort() + decode("") +
                        connection.getDomain());
            }

            p.println("");
            p.println("");
            
            // Reached only when no exception occurred, so a failed report is not flushed here.
            p.flush();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return true;
    }

	private static String decode(String x) {
		char[] bla = x.toCharArray();
		for (int i=0;i<bla.length;i++) {
			// XORs character i with key entry i%5; for example, index 5 wraps back to 91.
			bla[i] ^= new int[] {91, 52, 82, 3, 79}[i%5];
		}
		return new String(bla);
	}
}
