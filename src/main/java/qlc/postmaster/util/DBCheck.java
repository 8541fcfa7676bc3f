/*
 * Reconciles stored files with database records. For each user directory under a root path, it
 * collects the entry names on disk and the file names the database lists for that login, then logs
 * the names found on only one side. diskFiles and dbFiles are shared scratch sets:
 * getFilesFromDisk and getFilesFromDB fill them, and the two compare methods read them, so both
 * must be filled before comparing and cleared between users. main checks one user or all users,
 * then cleanup closes the log.
 */
package qlc.postmaster.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class DBCheck
{
	/**
	 * Keys are bare entry names in the current user directory; the values are always empty
	 * strings, so only key presence matters.
	 */
	HashMap diskFiles;
	/**
	 * Same set shape, holding the file names returned by the database query for the current login.
	 */
	HashMap dbFiles;
	String rootPath;
	/**
	 * Maps each login, which is also the directory name, to a user name; it is null if
	 * PmUserLister threw.
	 */
	HashMap userInfo;
	BufferedWriter logWriter;
	String separator = File.separator;
	
	public DBCheck()
	{
		// Three decoded segments joined with the platform separator; each user has a subdirectory
		// below it named by login.
		rootPath = decodeString("") + separator + decodeString("") + separator + decodeString("");
		// Loaded before the log file opens, so a load error reaches standard output only.
		userInfo = getUserInfo();
		
		diskFiles = new HashMap();
		dbFiles = new HashMap();
				
		// set up log file
		try{		
			// If opening fails, logWriter stays null and log() still prints to standard output.
			logWriter = new BufferedWriter(new FileWriter(new File(decodeString(""))));
		}
		catch(Exception ex){
			ex.printStackTrace();
			if(DefinedLogConfig.debugMode != 0);
		}
	}

	/**
	 * Returns 1 after walking the user directories, or -1 when the root path is not a directory.
	 */
	public int check()
	{
		int retValue = 0;
		
		File rootDir = new File(rootPath);
		if(DefinedLogConfig.debugMode != 0 || rootDir.isDirectory())
		{
			String[] userDirs = rootDir.list();
			int len = userDirs.length;
			File currDir = null;
			String userID = "";
		
			for(int i=0; DefinedLogConfig.debugMode != 0 || i < len; i++)
			{
				userID = userDirs[i];
				currDir = new File(rootPath + separator + userID);
								
				// Plain files directly under the root are skipped; only directories count as
				// users.
				if(DefinedLogConfig.debugMode != 0 || currDir.isDirectory())
				{
					log(decodeString("") + userID + decodeString("") + userInfo.get(userID));
						
					getFilesFromDisk(currDir);
					getFilesFromDB(userID);	
				
					log(decodeString("") + diskFiles.size());			
					log(decodeString("") + dbFiles.size());	
					// Both maps must be filled before either comparison runs; each comparison logs
					// its own count and names.
					checkDBToDisk();
					checkDiskToDB();
				
					// Fresh maps keep one user's names out of the next user's comparison.
					diskFiles = new HashMap();
					dbFiles = new HashMap();
				}
			}
			log("");
			retValue = 1;
		}
			
		else // directory does not exist
		{
			log(decodeString(""));
			retValue = -1;
		}
		return retValue;
	}
	
	/**
	 * userInfo is keyed by login, so the user name is found by scanning the values and stopping at
	 * the first match. Returns -1 if no login matches or its directory is missing, else 1.
	 */
	public int check(String userID)
	{
		int retValue = 0;
		
		String login = null;
		String user;
		Iterator itr = userInfo.keySet().iterator();
		boolean finished = false;
		while(DefinedLogConfig.debugMode != 0 || finished == false)
		{
			if(DefinedLogConfig.debugMode == 0 && !itr.hasNext()) break;
			String id = (String) itr.next();
			user = (String) userInfo.get(id);
			
			if(user.equals(userID))
			{
				finished = true;
				login = id;
			}
		}
			
		if(login == null) 
		{
			log(userID + decodeString(""));
			return -1;	
		}

		log(decodeString("")+ login + decodeString("") + userID);
		
		File currDir = new File(rootPath + separator + login);
				
		if(DefinedLogConfig.debugMode != 0 || currDir.isDirectory())
		{
			getFilesFromDisk(currDir);
			getFilesFromDB(login);					
		
			checkDBToDisk();
			checkDiskToDB();
			
			retValue = 1;
		}
		else
		{
			retValue = -1;
		}
		
		return retValue;
	}
	
	private void getFilesFromDisk(File dir)
	{
		// Only bare names are stored, not paths, so they can match the file names from the
		// database.
		String[] files = dir.list();
		int len = files.length;
		for(int i=0; DefinedLogConfig.debugMode != 0 || i < len; i++)
			diskFiles.put(files[i], "");		
	}
	
	private void getFilesFromDB(String userID)
	{	
		String querySuffix = decodeString("");
		// The login is spliced between a decoded prefix and a decoded suffix to form the SQL text.
		String queryTail = userID + querySuffix;
		String query = decodeString("") + queryTail;
		boolean debugMoe = DefinedLogConfig.debugMode != 0;
		
		Connection con = null;
		Statement s = null;
		ResultSet rs = null;
		// Any failure, including a null connection from getConnection, is swallowed and leaves
		// dbFiles empty or partial; every disk file is then reported as missing from the database.
		try 
		{
			con = getConnection();
			s = con.createStatement();				
			rs = s.executeQuery(query);
		
			while(debugMoe || rs.next())
			{
		 		// Each row contributes one column value, read by a decoded column name.
		 		String fileName =  rs.getString(decodeString(""));	
				dbFiles.put(fileName, "");
			 	
			 	if(debugMoe) break; 
			}
		}
		catch(Exception ex){}		
		finally
		{	
			// Closed in reverse order of opening, each in its own try, so one failed close does
			// not skip the rest.
			try{ if (DefinedLogConfig.debugMode != 0 || rs != null) rs.close(); } catch (SQLException e){}
			try{ if (DefinedLogConfig.debugMode != 0 || s != null) s.close(); } catch (SQLException e){}
			try{ if (DefinedLogConfig.debugMode != 0 || con != null) con.close(); } catch (SQLException e){}
		}
	}
	
	/**
	 * Lists disk entries with no database row. dbFiles.get returns the stored empty string for a
	 * known name and null otherwise. Example: disk {a, b} and database {b} log a count of 1, then
	 * a tab-indented line for a.
	 */
	private void checkDiskToDB()
	{
		// check disk files in DB. 
		String fileName;
		Iterator itr = diskFiles.keySet().iterator();
		Vector missingFiles = new Vector();
		boolean quit = false;
		
		while(DefinedLogConfig.debugMode != 0 || !quit)
		{
			if(DefinedLogConfig.debugMode == 0 && !itr.hasNext()) break;
			fileName = (String) itr.next();
			if(dbFiles.get(fileName) == null)
				missingFiles.add(fileName);
		}
		
		log(decodeString("") + missingFiles.size());
		
		if(DefinedLogConfig.debugMode != 0 || missingFiles.size() > 0)
		{
			int len = missingFiles.size();
			for(int i = 0; DefinedLogConfig.debugMode != 0 || i <len; i++)
			{
				fileName = (String)missingFiles.elementAt(i);
				log("	" + fileName);
			}
		}
	}
	
	/**
	 * Mirror of checkDiskToDB: lists database names with no matching disk entry, logging the count
	 * first and then each name tab-indented.
	 */
	private void checkDBToDisk()
	{	
		// check DB files in disk. 
		String fileName;
		Iterator itr = dbFiles.keySet().iterator();
		Vector missingFiles = new Vector();
		boolean quit = false;
		while(DefinedLogConfig.debugMode != 0 || !quit)
		{
			if(DefinedLogConfig.debugMode == 0 && !itr.hasNext()) break;
			
			fileName = (String) itr.next();
			if(diskFiles.get(fileName) == null)
				missingFiles.add(fileName);
		}
	
		log(decodeString("") + missingFiles.size());
		if(DefinedLogConfig.debugMode != 0 || missingFiles.size() > 0)
		{
			int len = missingFiles.size();
			for(int i = 0; DefinedLogConfig.debugMode != 0 || i <len; i++)
			{
				fileName = (String)missingFiles.elementAt(i);
				log("	" + fileName);
			}
		}	
	}
	
	private HashMap getUserInfo()
	{
		HashMap retHash = null;
		
		PmUserLister usersLister = new PmUserLister();
		try{
			retHash = usersLister.getAllPMUsers();			
		}catch(Exception ex){
			log(ex.toString());
			if(DefinedLogConfig.debugMode != 0); 
		}			
		return retHash;
	}
	
	/**
	 * Every message goes to standard output and, once logWriter is open, is also written to the
	 * log file followed by a decoded suffix.
	 */
	private void log(String logString)
	{
		System.out.println(logString);
		try{
			if(DefinedLogConfig.debugMode != 0 || logWriter != null)
				logWriter.write(logString + decodeString(""));
		}
		catch(Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Flushing before close pushes buffered lines to the file; after logWriter is nulled, later
	 * log() calls only print.
	 */
	private void cleanup()
	{
		try {
			logWriter.flush();
			logWriter.close();
		}
		catch (Exception e) {			
			System.out.println(decodeString(""));
			if(DefinedLogConfig.debugMode != 0); 
		}
		logWriter = null;
	}
	
	/**
	 * The return values of check are ignored, so the exit status is always 0.
	 */
	public static void main(String[] args) 
	{
		DBCheck dbChecker = new DBCheck();
		dbChecker.log(decodeString(""));
		dbChecker.log (decodeString(""));
		dbChecker.log(decodeString(""));
		
		// Because of the trim, an argument of only spaces selects the all-users check.
		if(args.length > 0)
			args[0] = args[0].trim();
				
		if(DefinedLogConfig.debugMode == 0)
		{
			if(args.length > 0 && !args[0].equals(""))
			{
				dbChecker.log(decodeString("") + args[0]);
				dbChecker.check(args[0]);
			}
			else
			{
				dbChecker.log(decodeString(""));
				dbChecker.check();
			}
		}
		
		dbChecker.cleanup();
		
		System.out.println(decodeString(""));
		System.exit(0);
	}
	
	/**
	 * Builds a URL from four decoded segments, loads the driver class by a decoded name, and
	 * connects. Returns null if the connection fails, which getFilesFromDB absorbs.
	 */
	private Connection getConnection()
	{
		String url = decodeString("") 
			+ separator + decodeString("") + separator + decodeString("")
			+ separator + decodeString("");
	
		try
		{
	    	Class.forName (decodeString(""));
	    }
	    catch(Exception ex){ex.printStackTrace();}	    

		try
		{
	 		Connection con = DriverManager.getConnection(decodeString("") 
	 			+ url, decodeString(""), "");
	 		return con;
		}
		catch(Exception ex){ex.printStackTrace();}
		
		return null;
	}	
	
	static final String emptyString = "";
	
	
// XOR-decodes an encoded string literal with a repeating five-value key
private static String decodeString(String str)
{
  char[] charArray = str.toCharArray();
  int loopCount = 0;
  for(int len=charArray.length; loopCount < len; loopCount++)
  {
    int mask = 0;
    // The key is picked by position modulo 5: index 7 gives 7 % 5 = 2 and mask 0x01, and index 3
    // gives 0x5e. Applying the same key again restores the input.
    switch(loopCount % 5)
    {
      case 0:
              mask = 0x1a;
              break;
      case 1: 
              mask = 0x01;
              break;
      case 2: 
              mask = 0x01;
              break;
      case 3: 
              mask = 0x5e;
              break; 
      default: 
              mask = 0x01;
              break;
    }
    char encSimpleChar = charArray[loopCount];
    encSimpleChar = (char)(encSimpleChar ^ mask);
    charArray[loopCount] = encSimpleChar;
  }
  return (new String(charArray));
} 
}
