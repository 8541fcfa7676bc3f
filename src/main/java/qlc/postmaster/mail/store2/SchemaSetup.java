/*
 * Sets up the mail store database at startup. ensureTables first creates the base directory, then
 * builds a ConnectionPoolConf from an ini file under the log directory. If loading fails, it uses
 * built-in defaults and tries to save them back to the ini. It then registers the pool with
 * QSMConf.DBCM, reads database metadata and runs DatabaseSetup.initialize. Finally it checks every
 * account of the registered MailStore and returns false at the first account that has neither its
 * table nor a valid folder name. closePool removes the pool and then releases DatabaseSetup's
 * pool.
 */
package qlc.postmaster.mail.store2;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.database.DatabaseSetup;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;
import qlc.qsm.log.Logger;
import qlc.qsm.util.DBMetaData;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.connpool.ConnectionPoolConf;

public class SchemaSetup {
	/**
	 * Used both as the pool's name and as the suffix of every ini section read or written, and
	 * also in the default database path.
	 */
	public static String poolName = decode("");
	
	/**
	 * This method checks to see if all mail store tables are
	 * present and if not, do what is required to ensure all is
	 * in order.
	 *
	 */
	public static boolean ensureTables() {
	    Connection conn = null;

	    try {
	        // File.mkdir does not throw and only returns false when the directory is not created,
	        // so an existing directory is fine; the result is ignored.
	        File f = new File(PathBuilder.buildBasePath());
	        f.mkdir();
	        
	    	IniFile ini = null;
	    	ConnectionPoolConf conf = null;
	    	
	    	/*
	    	 * Load database pool configuration values.
	    	 */
	    	String driver = null;
	    	// These four start as null because the fallback below reuses them; any values read
	    	// before a failure are kept, and they are never written back to the ini.
	    	String connectionUrl = null;
	    	String username = null;
	    	String password = null;
	    	String dbUrl;
	    	String db;
	    	int minConns = 0;
	    	int maxConns;
	    	boolean autoCommit;
	    	float inactivity;
	    	int numRetries;
	    	
		    try {
		    	ini = new IniFile(PMConf.getLogDir()+decode(""));
		    	ini.loadFile();
		    	
		    	driver = ini.getValue(decode("")+poolName, decode(""));
		    	connectionUrl = ini.getValue(decode("")+poolName, decode(""));
		    	username = ini.getValue(decode("")+poolName, decode(""));
		    	password = ini.getValue(decode("")+poolName, decode(""));
		    	dbUrl = ini.getValue(decode("")+poolName, decode(""));
		    	minConns = ini.getValueAsInt(decode("")+poolName, decode(""));
		    	maxConns = ini.getValueAsInt(decode("")+poolName, decode(""));
				db = ini.getValue(decode("")+poolName, decode(""));
				autoCommit = Boolean.valueOf(ini.getValue(decode("")+poolName, decode(""))).booleanValue();
				inactivity = ini.getValueAsFloat(decode("")+poolName, decode(""));
				numRetries = ini.getValueAsInt(decode("")+poolName, decode(""));

				// Any exception in this block, including this one for a missing db value, sends
				// control to the defaults below.
				if (db == null) throw new Exception(decode(""));
				conf = new ConnectionPoolConf(poolName, driver, connectionUrl, dbUrl, username, password, minConns, maxConns, db, autoCommit, inactivity, numRetries);
		    }
		    catch(Exception e) {
		    	/* Fall back to default values. */
		    	e.printStackTrace();
		    	
		    	// Defaults: URL from PathBuilder.buildSubPath, database file under the spool
		    	// directory named after poolName, 10 to 300 connections, autocommit off,
		    	// inactivity 7 and 5 retries.
		    	String newUrl = PathBuilder.buildSubPath();
		    	String newDb = PMConf.getSpoolDir()+poolName+decode("");
		    	int newMinConns = 10;
		    	int newMaxConns = 300;
		    	boolean newAutoCommit = false;
		    	float newInactivity = 7;
		    	int newNumRetries = 5;
		    	
		    	try {
			    	/* Save these values into the ini. */
			    	conf = new ConnectionPoolConf(poolName, driver, connectionUrl, newUrl, username, password, newMinConns, newMaxConns, newDb, newAutoCommit, newInactivity, newNumRetries);
			    	ini.setValue(decode("")+poolName, decode(""), newUrl);
			    	ini.setValue(decode("")+poolName, decode(""), newMinConns);
			    	ini.setValue(decode("")+poolName, decode(""), newMaxConns);
					ini.setValue(decode("")+poolName, decode(""), newDb);
					ini.setValue(decode("")+poolName, decode(""), newAutoCommit);
					ini.setValue(decode("")+poolName, decode(""), newInactivity);
					ini.setValue(decode("")+poolName, decode(""), newNumRetries);
		
					ini.saveFile();
		    	}
		    	catch(Exception e2) {
		    		
		    	}
	    	}

	        /*
	         * Create connection pool we'll be using. 
	         */
	    	ini = null;
			// Prints the chosen configuration through its toString.
			System.out.println(decode("")+conf);
	        
	    	// The pool is registered under poolName before any connection is requested below.
	    	QSMConf.DBCM.addConnectionPoolConf(conf);
	        
	        /* Get a connection. */
	        conn = null;
	        conn = DbConnections.getConnection();
	        // dbmd is created while the connection is held; the connection is then released, and
	        // the later table checks go through dbmd alone.
	        DBMetaData dbmd = new DBMetaData(conn);
	        DbConnections.releaseConnection(conn);
	        
	        /*
	         * Run the database setup.
	         */
	        new DatabaseSetup().initialize();
	        // The accounts are copied into a new list before the loop iterates over them.
	        MailStore ms = (MailStore) PostMasterBootstrap.getRegistered(decode(""));
	        ArrayList accounts = new ArrayList(ms.getAccounts());

	        for(Iterator i=accounts.iterator(); i.hasNext(); ) {
	            Account account = (Account) i.next();
	            
	            String accountName = account.getName();
	            String accountTableName = accountName+decode("");
	            String accountFolderName = accountName+decode("");
	            
		        // An account passes if its table exists or its name is a valid folder name; the
		        // first account that fails both is printed and makes the method return false, and
		        // later accounts are not checked.
		        if (dbmd.isTablePresent(accountTableName)
			        		||
			        	MailRepository.isValidFolderName(accountName)) {
	        		continue;
	        	} else {
	        		System.out.println(decode("")+accountName+decode(""));
	        		return false;
	        	}
	        }
	        
	        /* Tables exist. */
	        return true;

	    }
	    catch(SQLException e) {
	        // Only SQLException is turned into false here; an unchecked exception from the calls
	        // above propagates to the caller.
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * Failures while removing the pool are printed only when Logger.debugOut is set, and
	 * DatabaseSetup.releasePool runs either way.
	 */
	public static void closePool() {
        try {
        	QSMConf.DBCM.removeConnectionPool(poolName);
        }
        catch(SQLException e) {
            if (Logger.debugOut) e.printStackTrace();
        }
        catch(Exception e) {
        	if (Logger.debugOut) e.printStackTrace();
        }
        DatabaseSetup.releasePool();
	}
	
	/* Unscrambling method */
	private static String decode(String strEnc) {
		// Same five-key XOR scheme with this class's keys; empty input is returned before the
		// do-while can index an empty array.
		if (strEnc.length() == 0) return strEnc;
		char[] chrArray = strEnc.toCharArray();
		int length = chrArray.length;
		int k = 0;
		do {
			int key;
			switch (k % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 29;
					break;
			}
			chrArray[k] = (char) (chrArray[k] ^ key);
			k++;
		} while (k < length);
		return new String(chrArray);
	}
}
