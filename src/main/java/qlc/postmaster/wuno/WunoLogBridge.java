/*
 * Exposes static wrappers that look the account store and log manager up in the
 * PostMasterBootstrap registry on each call, so nothing is cached between calls. isLogReady only
 * checks that the account store is registered, and checkUser and getAccountMap throw a
 * RuntimeException when it is not. The log wrappers react to a missing log manager in two ways:
 * adding targets or allowed logs returns false, while opening or closing a log throws.
 * getAccountMap builds a table from each account's login to its getUN value.
 */
package qlc.postmaster.wuno;

import java.util.Enumeration;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

/**
 * Static helpers for account checks and log management.
 */
public class WunoLogBridge {

    public static final String configPath = PMConf.getLogDir();
    public static final String logPath = PMConf.getSpoolDir();

    /**
     * The log manager is looked up here, but only the account store decides the result.
     */
    private static boolean isLogReady() {
        MailStore accountManager = (MailStore) PostMasterBootstrap.getRegistered(decodeText(""));
        LogManager logManager = (LogManager) PostMasterBootstrap.getRegistered(decodeText(""));
        if (accountManager == null) {
            return false;
        } else {
            return true;
        }
    }
    public static boolean checkUser(String usr, String pwd) {
        // Throws instead of returning false, so callers cannot tell a failed check from a missing
        // store by the result alone.
        if (isLogReady()) {
            return ((MailStore) PostMasterBootstrap.getRegistered(decodeText("")))
                    .checkUser(usr, pwd);
        } else {
            throw new RuntimeException(decodeText(""));
        }
    }

    /**
     * Returns false instead of throwing when no log manager is registered, unlike openLog and
     * closeLog below.
     */
    public static boolean addLogTarget(String key, String path) {
        LogManager lm = (LogManager) PostMasterBootstrap.getRegistered(decodeText(""));
        if (lm != null) {
            return lm.addLogTarget(key, path);
        } else {
            return false;
        }
    }

    public static boolean addAllowedLog(String key) {
        LogManager lm = (LogManager) PostMasterBootstrap.getRegistered(decodeText(""));
        if (lm != null) {
            return lm.addAllowedLog(key);
        } else {
            return false;
        }
    }

    public static Logger openLog(String key) {
        LogManager lm = (LogManager) PostMasterBootstrap.getRegistered(decodeText(""));
        if (lm == null) {
            throw new RuntimeException(decodeText(""));
        } else {
            return lm.openLog(key);
        }
    }

    public static void closeLog(String key) {
        LogManager lm = (LogManager) PostMasterBootstrap.getRegistered(decodeText(""));
        if (lm == null) {
            throw new RuntimeException(decodeText(""));
        } else {
            lm.closeLog(key);
        }
    }
    /*** Stuff to work with AVAC ***/
    public static Hashtable getAccountMap() {
        // Snapshot of WunoAvac.bypassFlag; when it is true, this call also inverts PMConf.checked,
        // which WunoAvac.getMProsRtype reads.
        boolean bypassFlag_t=WunoAvac.bypassFlag;
        if (!isLogReady()) {
            // nothing yet to work with
            throw new RuntimeException(decodeText(""));
        }
        MailStore accountManager = (MailStore) PostMasterBootstrap.getRegistered(decodeText(""));
        Hashtable result = new Hashtable();
        Enumeration accountEnum = accountManager.getAccounts().elements();
        boolean test =false;
        if(bypassFlag_t)PMConf.checked = !PMConf.checked;
        else 	test= true;
        // With the flag false, test starts true and alternates: a true test with elements left
        // turns false, the next pass takes one account and stores its login as the key, and test
        // turns true again; for three accounts this gives three entries, then the empty
        // enumeration returns the table.
        while (true) {
            Object next;
            if (test) {
                if (accountEnum.hasMoreElements()) {
                    test = false;
                    continue;
                }
                next = result;
                if (!bypassFlag_t) {
                    return result;
                }
            } else {
                next = accountEnum.nextElement();
            }
            Account account = (Account) next;
            result.put(account.getLogin(), account.getUN());
            test = true;
        }
    }
    // each character is XOR-ed with a five-value repeating key
    private static String decodeText( String input ){
        if (input.length() == 0) return input;
        // Uses its own five-value key, so text encoded for WunoAvac.decodeText does not decode
        // here; the empty check guards the do-while as in that method.
        char[] chars=input.toCharArray(); int length=chars.length; int index=0; do{chars[index]=(char)(chars[index]^((index%5==0)?122:((index%5==1)?61:((index%5==2)?3:((index%5==3)?62:68)))));index++;}while(index<length); return new String(chars);
    }
}
