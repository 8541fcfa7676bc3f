package qlc.postmaster.mail.database;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.store2.PathBuilder;
import qlc.qsm.QSMConf;
import qlc.qsm.log.Logger;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.connpool.ConnectionPoolConf;

public class DatabaseSetup {

	private ArrayList tableNames = null;
	private boolean loaded = false;

	private final String poolName = decode("");
	private final String label = decode("");

	private static final MailSettings mailStore = (MailSettings) PostMasterBootstrap.getRegistered(decode(""));


	/**
	 * Initialize the database connection and make sure the tables exist
	 * in the database before attempting any other access to the database
	 *
	 * @return boolean
	 */
	public boolean initialize() {

		boolean tableCreated = false;

		// Make sure the directory is there
		new File(PathBuilder.buildBasePath()).mkdir();

		try {
			// Set up the connection pool and load the current table list
		    connect();

		    // Create the fixed tables that do not exist yet
		    if (!tableExists(decode(""))) {
				tableCreated = createTable(decode(""));

				if (!tableCreated) {
					System.out.println(decode(""));
					return false;
				}
			}

		    if (!tableExists(decode(""))) {
				tableCreated = createTable(decode(""));

				if (!tableCreated) {
					System.out.println(decode(""));
					return false;
				}
			}

		    List allFolders = collectFolderNames();

		    // There must be folders to process
		    if (allFolders.size() > 0) {
		    	for (int f = 0; f < allFolders.size(); f++) {
		    		String domain = (String)allFolders.get(f);
		    		if (!tableExists(domain)) {
		    			tableCreated = createTable(domain);
		    			if (!tableCreated) {
		    				System.out.println(domain + decode(""));
		    				return false;
		    			}
		    		}
		    	}
		    }

			// Reload the table list if any table was created
			if (tableCreated) {
				connect();
			}
			
		    return true;

		} catch (SQLException sqle) {
			if (PMConf.debugEnabled) {
				sqle.printStackTrace();
			}
		}

		return false;
	}


	/**
	 * Connect to the database and load the entire list of
	 * tables that currently exist.
	 *
	 * @throws SQLException
	 */
	private void connect() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {

            // The INI file that contains the database access properties is
            // loaded up and then the rest of the initialization goes on
            IniFile iFile = null;

            ConnectionPoolConf poolConf = null;

            // The name of the connection pool
            String connPoolName = decode("");

            String serverName = null;
            String userName = null;
            String originalUserName = null;
            String password = null;
            String originalPassword = null;
            int minOpenConn = 0;
            int maxOpenConn = 0;
            String className = null;
            boolean encrypted = false;
            float connectionTimeout = 0;
            int connectionRetries = 0;

            try {
            	iFile = new IniFile(PMConf.getLogDir() + decode(""));
            	iFile.loadFile();

                serverName = iFile.getValue(decode("") + connPoolName, decode(""));
                userName = iFile.getValue(decode("") + connPoolName, decode(""));
                originalUserName = iFile.getValue(decode("") + connPoolName, decode(""));
                originalPassword = iFile.getValue(decode("") + connPoolName, decode(""));
                password = iFile.getValue(decode("") + connPoolName, decode(""));
                minOpenConn = iFile.getValueAsInt(decode("") + connPoolName, decode(""));
                maxOpenConn = iFile.getValueAsInt(decode("") + connPoolName, decode(""));
                className = iFile.getValue(decode("") + connPoolName, decode(""));
                encrypted = Boolean.valueOf(iFile.getValue(decode("") + connPoolName, decode(""))).booleanValue();
                connectionTimeout = iFile.getValueAsFloat(decode("") + connPoolName, decode(""));
                connectionRetries = iFile.getValueAsInt(decode("") + connPoolName, decode(""));

    			if (className == null) {
    				throw new Exception(decode(""));
    			}

       			poolConf = new ConnectionPoolConf(connPoolName, serverName, userName,
    					                 		  password, originalUserName, originalPassword,
    					                 		  minOpenConn, maxOpenConn, className, encrypted, 
    					                 		  connectionTimeout, connectionRetries);

       		} catch (Exception e) {
       			e.printStackTrace();

       			// Use all defaults and save all initial values
       			password = PathBuilder.buildSubPath();
       			minOpenConn = 1;
       			maxOpenConn = 100;
       			className = PMConf.getSpoolDir() + connPoolName + decode("");
       			encrypted = false;
       			connectionTimeout = 7;
       			connectionRetries = 1;

       			try {
            		poolConf = new ConnectionPoolConf(connPoolName, serverName, userName,
    					                 			  password, originalUserName, originalPassword,
    					                 			  minOpenConn, maxOpenConn, className, encrypted, 
    					                 			  connectionTimeout, connectionRetries);
           			iFile.setValue(decode("") + connPoolName, decode(""), password);
           			iFile.setValue(decode("") + connPoolName, decode(""), minOpenConn);
           			iFile.setValue(decode("") + connPoolName, decode(""), maxOpenConn);
           			iFile.setValue(decode("") + connPoolName, decode(""), className);
           			iFile.setValue(decode("") + connPoolName, decode(""), encrypted);
           			iFile.setValue(decode("") + connPoolName, decode(""), connectionTimeout);
           			iFile.setValue(decode("") + connPoolName, decode(""), connectionRetries);
           			iFile.saveFile();

       			} catch (Exception e2) {
       				// The defaults are used even if they could not be saved
       			}
       		}

			System.out.println(decode("") + poolConf);

			// Pass this configuration to the CM so the connections can be allocated
			QSMConf.DBCM.addConnectionPoolConf(poolConf);

			tableNames = new ArrayList();
			loaded = false;

			System.out.println(decode("") + PathBuilder.buildSubPath());

			conn = QSMConf.DBCM.getConnection(decode(""));

			stmt = conn.createStatement();
			rs = stmt.executeQuery(decode(""));

			while (rs.next()) {
				tableNames.add(rs.getString(decode("")));
			}

			loaded = true;

		} finally {

			try {
				QSMConf.DBCM.freeConnection(decode(""), conn);

				if (stmt != null) {
					stmt.close();
				}

				if (rs != null) {
					rs.close();
				}

			} catch (SQLException sqle) {
				if (Logger.debugOut) {
					sqle.printStackTrace();
				}
			}
		}
	}


	/**
	 * Go and check if the table for this entry exists or not
	 *
	 * @param tableName
	 * @return
	 */
	public boolean tableExists(String tableName) {
		boolean exists = false;

		String upperTableName = tableName.replace(' ', '_').toUpperCase();

		try {
			if (!loaded) {
				connect();

				if (!loaded) {
					return false;
				}

				exists = tableNames.contains(upperTableName);
			} else {
				exists = tableNames.contains(upperTableName);
			}

			if (exists) {
				System.out.println(upperTableName + decode(""));
				return true;
			} else {
				System.out.println(upperTableName + decode(""));
				return false;
			}

		} catch (SQLException e) {
			System.out.println(decode("") + e);
			return false;
		}
	}


	/**
	 * Create the table for this entry
	 *
	 * @param tableName
	 * @return
	 */
	public boolean createTable(String tableName) {

		Connection conn = null;
		Statement stmt = null;
		boolean success = false;

		String spoolInPath = tableName.replace(' ', '_').toUpperCase();
		
		System.out.println(decode("") + spoolInPath);

		String query = decode("") + spoolInPath +
		               decode("") + decode("");

		try {
			conn = QSMConf.DBCM.getConnection(decode(""));
			stmt = conn.createStatement();
			stmt.execute(query);
			success = true;

		} catch (SQLException sqle) {
			success = false;
			if (PMConf.debugEnabled) {
				sqle.printStackTrace();
			}

		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
				QSMConf.DBCM.freeConnection(decode(""), conn);

			} catch (SQLException sqle) {
				if (Logger.debugOut) {
					sqle.printStackTrace();
				}
			}
		}

		return success;
	}


	/**
	 * Collect the domain names of all registered entries
	 */
	private List collectFolderNames() {
		MailSettings mailStore = (MailSettings) PostMasterBootstrap.getRegistered(
				decode(""));

		ArrayList domainList = new ArrayList();

		Enumeration en = mailStore.getEntriesOfType(3);

		while (en.hasMoreElements()) {
			ConnectionInfo connInfo = (ConnectionInfo)en.nextElement();
			String domain = connInfo.getDomain();

			domainList.add(domain);
			if (Logger.debugOut) {
				System.out.println("" + domain);
			}
		}

		return domainList;
	}


	/**
	 * Remove the connection pool from the CM
	 */
	public static void releasePool() {
		try {
			QSMConf.DBCM.removeConnectionPool(decode(""));
		} catch (SQLException sqle) {
			if (Logger.debugOut) {
				sqle.printStackTrace();
			}
		}
	}


    /**
     * De-obfuscates a string into something readable
     *
     * @param text
     * @return
     */
    private static String decode(String text) {
    	char[] t = text.toCharArray();
    	int c = 0, len= t.length;

    	while (c < len) {
    		switch (c%5) {
    		case 0:
    			t[c] = (char)(t[c] ^ '1');
    			break;
    		case 1:
    			t[c] = (char)(t[c] ^ '8');
    			break;
    		case 2:
    			t[c] = (char)(t[c] ^ 'I');
    			break;
    		case 3:
    			t[c] = (char)(t[c] ^ 'I');
    			break;
    		default:
    			t[c] = (char)(t[c] ^ 'j');
    			break;
    		}
    		c++;
    	}

    	return new String(t);
    }
}
