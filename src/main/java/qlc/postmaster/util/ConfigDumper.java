/*
 * Writes a diagnostic dump of system, service and mail configuration to a single file in the spool
 * directory. doDump opens the file, then calls a fixed sequence of report writers. Each section
 * sits in its own try block, so a failure is printed and the next section still runs. Several
 * sections are skipped when QSMConf reports PM-only mode. Services come from the
 * PostMasterBootstrap registry under decoded keys, and the settings, transfer and store objects
 * fetched early are reused by later sections. All sections share the writer field, which is closed
 * in finally.
 */
package qlc.postmaster.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.framework.AccessConfig;
import qlc.postmaster.framework.AclConfig;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.prefs.PrefsStore;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.report.LogStatusReport;
import qlc.postmaster.util.report.ServiceStatusReport;
import qlc.postmaster.util.report.SystemInfoReport;
import qlc.qsm.QSMConf;

public class ConfigDumper {
    
    /**
     * Shared output for every section; doDump reopens it itself, so it does not depend on an
     * earlier call to PMConfigDumpManager.
     */
    private PrintWriter writer = null;
    
    
    // Location Of The Dump File
    public static final String dumpPath = new StringBuffer().append(PMConf.getSpoolDir()).append(decodeString("")).toString();
    
    
    /**
     * An ordinary method, not a constructor; it opens the same file that doDump truncates and
     * reopens.
     */
    public void PMConfigDumpManager() {
      
        // Simple Initialize Dump File
        try {
            this.writer = new PrintWriter(new FileWriter(dumpPath));
        } catch(IOException e) {
            e.printStackTrace();
        }
    
    }
    
    
    /**
     * Sections are written in the order of these calls; the file is rewritten from scratch on each
     * call because FileWriter is opened without append.
     */
    public void doDump() {
        
        try {
        
        // Get A PrintWriter Ready For Writing To
        try { this.writer = new PrintWriter(new FileWriter(dumpPath)); }
        catch(IOException ioe) { ioe.printStackTrace(); }
       
        // --------------------------------------
        // System Information
        // --------------------------------------
        try { new SystemInfoReport().printReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
       
        try { new ServiceStatusReport().printReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
        
        // --------------------------------------
        // Mail Settings
        // --------------------------------------
        MailSettings settings = null;
        try {
            // settings is kept for the alias and filter sections further down; if this lookup
            // fails it stays null, and those sections throw and are only printed.
            settings = (MailSettings)PostMasterBootstrap.getRegistered(decodeString(""));
            // The account report is skipped in PM-only mode, but settings is still fetched because
            // the later sections need it.
            boolean pm = QSMConf.isPMOnlyMode();
            if(!pm) {
                settings.writeAccountReport(writer);
           }
        }
        catch(Exception e) { e.printStackTrace(); }
        
        try {
            boolean pm = QSMConf.isPMOnlyMode();
            if(!pm) {
                PostmasterConfig.writeReport(writer);
            }
        }
        catch(Exception e) { e.printStackTrace(); }
        
        // --------------------------------------
        // Database
        // --------------------------------------
        try { if(!QSMConf.isPMOnlyMode()) PostmasterDatabase.getInstance().dumpReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
        
        try {
            boolean pm = QSMConf.isPMOnlyMode();
            if(!pm) {
                PrefsStore.writeReport(writer);
            }
        }
        catch(Exception e) { e.printStackTrace(); }
        
        try { new LogStatusReport().printReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
   
       // --------------------------------------
       // Postmaster Settings
       // --------------------------------------
        try { ((PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""))).writeConfig(writer); }
        catch(Exception e) { e.printStackTrace(); }
     
        MailTransfer transfer = null;
        try {
            // The transfer is looked up through the transfer manager under a decoded name and
            // reused by the status section below.
            transfer = (MailTransfer)
            ((TransferManager)PostMasterBootstrap.getRegistered(decodeString(""))).
            getTransfer(decodeString(""));
            transfer.writeReport(writer);
        }
        catch(Exception e) { e.printStackTrace(); }
       
        try { settings.writeAliasReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
    
        try { settings.writeFilterReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
    
        MailStore mailStore = null;
        try { 
            // mailStore is reused for the store reporter near the end; if this lookup fails that
            // section throws and is only printed.
            mailStore = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));
            mailStore.writeReport(writer);
        }
        catch(Exception e) { e.printStackTrace(); }
       
        try {
            transfer.getStatusReporter().writeReport(writer);
        }
        catch(Exception e) { e.printStackTrace(); }
        
        try { if(!QSMConf.isPMOnlyMode()) AclConfig.getInstance().writeReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
        
        try { if(!QSMConf.isPMOnlyMode()) AccessConfig.getInstance().writeReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
       
        
        try { mailStore.getStoreReporter().writeReport(writer); }
        catch(Exception e) { e.printStackTrace(); }
        
        
        // Closing line, written after every section.
        writer.println(decodeString(""));
        
        }
        
        catch(Exception e) { e.printStackTrace(); }
        
        finally {
            // Runs even if an exception escapes a section, so the file is closed on every path
            // through the outer try.
            writer.close();
        }
        
    }
    
    
    /**
     * Same scheme as the other decodeString helpers but with its own five XOR values, so strings
     * encoded for one class will not decode in another.
     */
    private static String decodeString(String string) {
        char[] input = string.toCharArray();
        int x1 = input.length;
        boolean b = x1 > 1;
        int i = 0;
        while(true) {
            if (b) {
                if (i >= x1) break;
                b = false;
            } else {
                char[] key = input;
                int offset = i;
                for (;;) {
                    char c = key[offset];
                    int num5;
                    switch (i % 5) {
                        case 0: num5 = 112; break;
                        case 1: num5 = 63; break;
                        case 2: num5 = 61; break;
                        case 3: num5 = 20; break;
                        default: num5 = 28; break;
                    }
                    key[offset] = (char) (c ^ num5);
                    ++i;
                    if (x1 != 0) {
                        break;
                    }
                    key = input;
                    offset = x1;
                }
                b = true;
            }
        }
        return new String(input);
    }
}
