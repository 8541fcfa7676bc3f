/*
 * Gives the application one shared log. A static initializer, run once when the class is first
 * used, fetches the registered LogManager and prepares the log. Static log() calls then write
 * through the shared logger.
 */
package qlc.postmaster.mail.store2;

import postmaster.client.PostMasterBootstrap;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

public class MailLogger {
    private static LogManager logManager = null;    
    private static String logName = decode("");
    private static Logger logger = null;
    
	public MailLogger() {
        super();
	}
	
	static {
        // Before openLog is called, the target path under PathBuilder's root path and the
        // allowed-log entry are added for logName.
        logManager = (LogManager) PostMasterBootstrap.getRegistered(decode(""));        
        logManager.addLogTarget(logName, PathBuilder.buildRootPath()+decode(""));
        logManager.addAllowedLog(logName);
        logger = logManager.openLog(logName);
	}
	
	public static void log(String s) {
		logger.log(s);
	}
    /**
     * Runs when an instance is garbage-collected and closes the log under the static logName that
     * log() writes to.
     */
    public void finalize() {
        logManager.closeLog(logName);
    }	
	/* Unscrambling method */
	private static String decode(String strEnc) {
		// Same repeating five-key XOR scheme as elsewhere, with its own keys; empty input is
		// returned at once, because the do-while would otherwise index an empty array.
		if (strEnc.length() == 0) return strEnc;
		char[] chrArray = strEnc.toCharArray();
		int length = chrArray.length;
		int k = 0;
		do {
			int key;
			switch (k % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 1;
					break;
			}
			chrArray[k] = (char) (chrArray[k] ^ key);
			k++;
		} while (k < length);
		return new String(chrArray);
	}
}
