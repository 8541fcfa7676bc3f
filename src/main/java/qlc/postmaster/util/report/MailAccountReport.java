/*
 * Writes a report of the configured mail authenticator entries and of one registered mail transfer
 * into the given PrintWriter. printReport fetches MailSettings and TransferManager from the
 * PostMasterBootstrap registry under decoded keys. Unless QSMConf reports PM-only mode, it lists
 * the type-4 settings entries. It then prints the transfer's state and summary. Exceptions are
 * printed as stack traces and the method still returns true.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailAuthenticator;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.QSMConf;

/**
 * MailAccountReport - Generates a report on the configured mail accounts
 * and the mail transfer.
 */
public class MailAccountReport implements Report {

    public boolean isEnabled() {
        return true;
    }

    public void reset() {
    }

    /**
     * writes the Email Accounts Report into the given PrintWriter
     * @param p PrintWriter
     * @return always true
     */
    public boolean printReport(PrintWriter p) {
        try {
            MailAuthenticator authenticator;
            Enumeration popAuths = null;
            MailSettings settings = (MailSettings)PostMasterBootstrap.getRegistered(decode(""));
            
            // Entries of type 4 are cast to MailAuthenticator in the loop below.
            popAuths = settings.getEntriesOfType(4);
            // A null enumeration only triggers a debug line; outside PM-only mode the later
            // nextElement call then throws NullPointerException, which the inner catch handles
            // like an exhausted enumeration.
            if (popAuths == null) {
                if (PMConf.debugEnabled)
                	System.out.println(decode("") + popAuths);
            }
            if (!QSMConf.isPMOnlyMode()) {
                p.println(decode(""));
                int count=0;
                // The loop ends only through an exception from nextElement, normally
                // NoSuchElementException once the entries run out.
                while (true) {
                    try {
                        authenticator = (MailAuthenticator)popAuths.nextElement();
                    } catch (Exception e) {
                        // count still 0 means no entry was read, so a single decoded label line is
                        // printed instead of a list.
                        if (count == 0) {
                            p.println(decode(""));
                        }
                        break;
                    }
                    count++;
                    // Entries are numbered from 1 in enumeration order, followed by user, port,
                    // host and enabled flag.
                    p.println(count + decode("") + 
                            authenticator.getUser() + "" +
                            authenticator.getPort() + decode("") +
                            authenticator.getHost() + 
                            decode("") + authenticator.isEnabled());
                }
                p.println("");
            
                p.println("");
            }
            
                TransferManager manager = (TransferManager)PostMasterBootstrap.getRegistered(decode(""));
                // Looks the manager up in the registry again and asks it for a transfer by decoded
                // name; a missing registration or transfer throws here, skipping the rest of the
                // report, including the flush.
                MailTransfer transfer = (MailTransfer)((TransferManager)PostMasterBootstrap.getRegistered(decode(""))).getTransfer(decode(""));
                p.println(decode(""));
                
                StringBuffer smtpEnabled = new StringBuffer();
                smtpEnabled.append(decode(""));
                // A transfer state of 1 selects the first label; any other state selects the
                // second.
                smtpEnabled.append(transfer.getState() == 1 ?
                    decode("") : decode(""));
                p.println(smtpEnabled.toString());
                p.println(decode("") + transfer.getSummary());

            p.println("");
            
            p.println("");
            
            // Flush runs only when no exception occurred earlier in the try block.
            p.flush();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return true;
    }

	private static String decode(String x) {
		char[] bla = x.toCharArray();
		for (int i=0;i<bla.length;i++) {
			// Same XOR scheme as the other reports, with this file's own five-entry key.
			bla[i] ^= new int[] {91, 65, 80, 103, 20}[i%5];
		}
		return new String(bla);
	}
}
