package qlc.postmaster.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import postmaster.convert.DatabaseBootstrap;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store2.MailHeaders;
import qlc.postmaster.mail.store2.MailRepository;
import qlc.qsm.util.Utils;

/**
 * Utility class that syncs the user's mail directory structure on disk
 * with the one in the database after both structures were altered independently.
 * The synchronization can be done for all available
 * users, or only for a particular user.
 */
public class DBSync extends Object {
    // maps file names to their database headers
    HashMap dbEntries = new HashMap();
    // file names found on disk
    HashMap diskFiles = new HashMap();
    // base directory holding the users' mail folders
    String basePath = null;
    //stores user id and user email address pairs
    HashMap userInfo;
    MailFolder mailSyncer = new MailFolder(true);
    // set from a system property in main()
    private static boolean useDatabase;
    static final String EMPTY_TEXT = "";
    static final String BLANK_TEXT = "";
    BufferedWriter logWriter;
    String separator;

    /**
     * Default constructor.
     */
    public DBSync() {
	separator = File.separator;

	basePath = decodeString("") + separator +
	    decodeString("") + separator + decodeString("");

	dbEntries = new HashMap();
	diskFiles = new HashMap();
	userInfo = getUserInfo();

	// open the log file
	try {
	    this.logWriter = new BufferedWriter(new FileWriter(new File(decodeString(""))));
	} catch (Exception e) {
	    e.printStackTrace();
	    if (DefinedLogConfig.debugMode != 0) {}
	}
    } // DBSync()

    /**
     * Backs up the database by copying or moving its files into a backup directory.
     * @param moveFiles Whether to move the files when done creating the
     *  backup set; otherwise just copy the files.
     * @return <code>true</code> if successful; otherwise <code>false</code>
     */
    public boolean backupDB(boolean moveFiles) {
	String nowAsString = decodeString("") + separator + 
	    decodeString("") + separator + 
	    decodeString("");
	String fileName = null;
	File file = new File(nowAsString);
	boolean success = true;

	try {
	    if (!file.isDirectory()) {
		if (!file.mkdir())
		    return (false);
	    }

	    file = new File(nowAsString + separator
			    + decodeString(""));

	    if (file.exists()) {
		if (!file.delete()) {
		    success = false;
		    log(decodeString("") +
			file.getAbsolutePath() + decodeString(""));
		}
	    }
	    file = new File(nowAsString + separator
			    + decodeString(""));

	    if (file.exists()) {
		if (!file.delete()) {
		    success = false;
		    log(decodeString("") +
			file.getAbsolutePath() + decodeString(""));
		}
	    }

	    file = new File(nowAsString + separator
			    + decodeString(""));

	    if (file.exists()) {
		if (!file.delete()) {
		    success = false;
		    log(decodeString("") +
			file.getAbsolutePath() + decodeString(""));
		}
	    }

	    file = new File(nowAsString + separator
			    + decodeString(""));

	    if (file.exists()) {
		if (!file.delete()) {
		    success = false;
		    log(decodeString("") +
			file.getAbsolutePath() + decodeString(""));
		}
	    }

	    if (!success)
		return (success);

	    if (!moveFiles) {
		// copy files
		fileName = basePath + separator
		    + decodeString("");
		File sourceFile = new File(fileName);
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(
		    new File(nowAsString + separator
			     + decodeString("")));

		Utils.copyStream(fis, fos);
		fis.close();
		fos.close();
		fileName = basePath + separator
		    + decodeString("");
		sourceFile = new File(fileName);
		fis = new FileInputStream(sourceFile);
		fos = new FileOutputStream(
		    new File(nowAsString + separator
			     + decodeString("")));
		Utils.copyStream(fis, fos);
		fis.close();
		fos.close();
		fileName = basePath + separator
		    + decodeString("");
		sourceFile = new File(fileName);
		fis = new FileInputStream(sourceFile);
		fos = new FileOutputStream(
		    new File(nowAsString + separator
			     + decodeString("")));
		Utils.copyStream(fis, fos);
		fis.close();
		fos.close();
		fileName = basePath + separator
		    + decodeString("");
		sourceFile = new File(fileName);
		fis = new FileInputStream(sourceFile);
		fos = new FileOutputStream(
		    new File(nowAsString + separator
			     + decodeString("")));
		Utils.copyStream(fis, fos);
		fis.close();
		fos.close();
	    }
	    else {
		// move files
		file = new File(basePath + separator
				+ decodeString(""));
		file.renameTo(new File(nowAsString + separator
				       + decodeString("")));
		file = new File(basePath + separator
				+ decodeString(""));
		file.renameTo(new File(nowAsString + separator
				       + decodeString("")));
		file = new File(basePath + separator
				+ decodeString(""));
		file.renameTo(new File(nowAsString + separator
				       + decodeString("")));
		file = new File(basePath + separator
				+ decodeString(""));
		file.renameTo(new File(nowAsString + separator
				       + decodeString("")));
	    } // else
	} catch (Exception e) {
	    success = false;
	    e.printStackTrace();
	} // catch

	return (success);
    } // backupDB()

    /**
     * Brings the users' mail folder structure in synch with the one in
     * the database.
     * @return 1 if success, -1 otherwise.
     */
    public int sync() {
	boolean poolInitialized = false;

        try {
            boolean bBackedUp = backupDB(useDatabase);

            if (!bBackedUp) {
                log(decodeString(""));
                return (-1);
            }
            if (useDatabase) {
                boolean tablesExist = DatabaseBootstrap.checkTablesPresent(userInfo);

                if (tablesExist == false) {
                    log(decodeString(""));
                    return (-1);
                }
                poolInitialized = true;
            } else {
                    boolean success = DatabaseBootstrap.initConnectionPool();
                    if (success == true) {
                        poolInitialized = true;
                    } else {
                        log(decodeString(""));
                        return (-1);
                    }
            }

            File baseDir = new File(basePath);

            if (!baseDir.isDirectory()) {
                log(decodeString(""));
                return (-1);
            }

            String[] userDirs = baseDir.list();
            int totalCount = userDirs.length;
            File fileDir = null;
            String user = null;

            // iterate through all of the top level directories
            for (int index = 0; index < totalCount; index++) {
                user = userDirs[index];
                fileDir = new File(basePath + separator + user);               

                if (fileDir.isDirectory() == false) {
                    continue;
                }

                if (userInfo.get(user) == null) {
                    log(decodeString("") + user + decodeString("") + user);
                    log(EMPTY_TEXT);
                    continue;
                } else {
                    log(decodeString("") + user + decodeString("") +
                        userInfo.get(user));
                }

                try {
                    getFilesFromDisk(fileDir);
                    getFilesFromDB(user);
                    syncDBToDisk(user);
                    syncDiskToDB(user);
                } catch (Exception e1) {
                    log(decodeString("") + e1.getMessage() +
                        decodeString("") + user);
                    log(EMPTY_TEXT);
                    continue;
                }
                dbEntries = new HashMap();
                diskFiles = new HashMap();
            }
        } finally {
            if (poolInitialized) {
                DatabaseBootstrap.shutdownConnectionPool();
            }
        }

	return (1);
    } // sync()

    /**
     * Synchronizes a single user's mail folder structure with the one
     * in the database.
     * @param username the user to sync
     * @return 1 if successful, -1 otherwise
     */
    public int sync(String username) {
	boolean poolInitialized = false;

        try {
            HashMap idToUserMap = getUserInfo();
            String userId = null;
            String tempId = null;
            String usermail = null;
            Iterator iter = idToUserMap.keySet().iterator();
            boolean finished = false;
            boolean success = false;

            while (!finished && iter.hasNext()) {
                tempId = (String) iter.next();
                usermail = (String) idToUserMap.get(tempId);

                if (usermail.equals(username)) {
                    userId = tempId;
                    break;
                }
            } // while

            if (userId == null) {
                log(" " + username + decodeString(""));
                return (-1);
            }

            log(decodeString("") + userId + decodeString("") +
                username);

            File fileDir = new File(basePath + separator + userId);

            if (fileDir.isDirectory() == false) {
                log(" " + username + decodeString(""));
                return (-1);
            } else {
                // backup 
                backupDB(false);
            }

            success = DatabaseBootstrap.initConnectionPool();

            if (!success) {
                log(decodeString(""));
                return -1;
            }
            poolInitialized = true;

            if (useDatabase) {
                Connection con = null;
                Statement stmt = null;
                int result = -1;

                try {
                    String sqlString1 = decodeString("") + userId + decodeString("");
                    String sqlString2 = decodeString("") + userId + decodeString("");
                    con = DatabaseBootstrap.connectionPoolManager.getConnection(
                        DatabaseBootstrap.poolName);
                    stmt = con.createStatement();
                    stmt.executeUpdate(sqlString1);
                    result = stmt.executeUpdate(sqlString2);
                    success = MailRepository.isValidFolderName(userId);

                    if (success == true) {
                        stmt.close();
                        con = null;
                    } else {
                        log(decodeString(""));
                        return (-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        try {
                            DatabaseBootstrap.connectionPoolManager.freeConnection(
                                DatabaseBootstrap.poolName, con);
                        } catch (Exception e2) {}
                    }
                }
            }

                try {
                    getFilesFromDisk(fileDir);
                    getFilesFromDB(userId);
                    syncDBToDisk(userId);
                    syncDiskToDB(userId);
                } catch (Exception innerException) {
                    log(innerException.getMessage() + decodeString("") + username);
                }
        } finally {
            if (poolInitialized) {
                DatabaseBootstrap.shutdownConnectionPool();
            }
        }

	return (1);
    } // sync(String username)

    /**
     * Populates the hashmap with the list of filenames from disk.
     */
    private void getFilesFromDisk(File fileDirectory) {
	String[] fileArray = fileDirectory.list();
	int count = fileArray.length;

	log(decodeString("") + count);

	for (int i = 0; i < count; i++) {
            diskFiles.put(fileArray[i], EMPTY_TEXT);
	} // for
    } // getFilesFromDisk()

    /**
     * Populates the hashmap with the list of filenames from the db.
     * @param tablePrefix the user id.
     */
    private void getFilesFromDB(String tablePrefix) throws Exception {
	String tableName = tablePrefix + decodeString("");
	String query = decodeString("") + tableName;
	Connection con = null;
	Statement stmt = null;
	ResultSet rs = null;
	MailHeaders headers = null;
	String fileName = null;
	int counter = 0;

	try {
            con = DatabaseBootstrap.connectionPoolManager.getConnection(
                DatabaseBootstrap.poolName);
            stmt = con.createStatement();
            rs = stmt.executeQuery(query);

            while (rs.next()) {
                headers = new MailHeaders();
                // set header values from rs columns
                headers.setRecipient(rs.getString(decodeString("")));
                headers.setLineCount(rs.getInt(decodeString("")));
                headers.setSubject(rs.getString(decodeString("")));
                headers.setCc(rs.getString(decodeString("")));
                headers.setBcc(rs.getString(decodeString("")));
                headers.setReplyTo(rs.getString(decodeString("")));
                headers.setSentDate(new java.util.Date(rs.getDate(
                                        decodeString("")).getTime()));
                headers.setStatus(rs.getInt(decodeString("")));
                headers.setSize(rs.getLong(decodeString("")));
                headers.setFlagged(rs.getBoolean(decodeString("")));
                headers.setDeleted(rs.getBoolean(decodeString("")));
                headers.setAttachment(rs.getBoolean(decodeString("")));
                headers.setFolderName(rs.getString(decodeString("")));
                fileName = rs.getString(decodeString(""));
                // add the filename-headers pair to the hashmap
                dbEntries.put(fileName, headers);
                counter++;
            } // while

            rs.close();
            stmt.close();
	} finally {
            if (con != null) {
                try {
                    DatabaseBootstrap.connectionPoolManager.freeConnection(
                        DatabaseBootstrap.poolName, con);
                } catch (Exception e2) {}
            }
	}

	log(decodeString("") + counter);
    } // getFilesFromDB()

    /**
     * Synchronizes the database with the files on disk.
     * Only files existing on disk are inserted into the database.
     * @param userid the user id
     */
    private void syncDiskToDB(String userid) throws Exception {
	String fileName = null;
        Object dbData = null;
	Vector filesToInsert = new Vector();
	Iterator iterator = diskFiles.keySet().iterator();
	int count, storeCount;
	count = 0;
	storeCount = 0;

        while (iterator.hasNext()) {
            fileName = (String) iterator.next();

            // check to see if the pair is contained in the hashmap sent in from the database
            dbData = dbEntries.get(fileName);

            if ((dbData == null)) {
                //new file - doesn't exist in mailstore (based on filename)
                filesToInsert.add(fileName);
            } // if
        } //while

	log(decodeString("") + filesToInsert.size());
	storeCount = filesToInsert.size();

        if (storeCount <= 0) {
            return;
        }

        mailSyncer.makeDirectory(userid);
        mailSyncer.setLabel(decodeString(""));

	for (count = 0; count < storeCount; count++) {
            // insert mail
            String name = (String) filesToInsert.elementAt(count);
            String filePath = basePath + separator + userid + separator +
                name;

            if (syncFile(filePath) == true) {
                log(decodeString("") + name);
            } else {
                log(decodeString("") + name);
            }
	} // for
    } // syncDiskToDB()

    /**
     * Creates files on disk from user mail entries in the database.
     * Only database records that do not exist as files
     * are re-created as files.
     * @param userid the user id
     */
    private void syncDBToDisk(String userid) {
	String fileName = null;
	Vector filesToCreate = new Vector();
	Iterator iterator = dbEntries.keySet().iterator();
	int count;
	int storeCount = 0;

	count = 0;

        while (iterator.hasNext()) {
            fileName = (String) iterator.next();

            if (diskFiles.get(fileName) == null) {
                filesToCreate.add(fileName);
            }
        }

	log(decodeString("") + filesToCreate.size());
	storeCount = filesToCreate.size();

        if (storeCount <= 0) {
            return;
        }

	log(decodeString(""));

	for (count = 0; count < storeCount; count++) {
            // write mail
            String name = (String) filesToCreate.elementAt(count);
            MailHeaders headers = (MailHeaders) dbEntries.get(name);
            String msg = mailSyncer.buildHeaderText(headers);
            mailSyncer.writeFile(basePath + separator + userid + separator
                                 + name, msg);
            log("\t" + name);
	} // for
    } // syncDBToDisk()

    /**
     * Returns the email and user id information for registered users
     * @return HashMap of user ids and user emails, or null on failure
     */
    private HashMap getUserInfo() {
	PmUserLister lister = new PmUserLister();
	HashMap map = null;

	try {
            map = lister.getAllPMUsers();
	} catch (Exception e) {
            log(e.toString());
            if (DefinedLogConfig.debugMode != 0) {}
	}

	return (map);
    } // getUserInfo()

    /**
     * Writes a message to the screen and to a log file.
     * @param msg the message to log
     */
    private void log(String msg) {
	System.out.println(msg);

	if (this.logWriter != null) {
            try {
                logWriter.write(msg + decodeString(""));
            } catch (Exception e) {
                e.printStackTrace();
            }
	} // if
    } // log()

    /**
     * Inserts a new email record based on a file.
     * @param filePath the file containing the email
     */
    private boolean syncFile(String filePath) throws Exception {
        boolean success = false;
        File inputFile = new File(filePath);       

        success = mailSyncer.addMessage(inputFile, false);       

        return (success);
    } // syncFile()

    /**
     * Cleans up resources, such as open file descriptors.
     */
    private void cleanup() {
	try {
            logWriter.flush();
            logWriter.close();
	} catch (Exception e1) {
            // continue
            System.out.println(decodeString(""));
            if (DefinedLogConfig.debugMode != 0) {}
	}

	logWriter = null;
    } // cleanup()

    /**
     * Command line entry point.
     *
     * With a user argument only that user is synchronized; without one
     * all users are synchronized. A system property sets whether the
     * database is used.
     * @param args <code>String[]</code> the user to sync
     */
    public static void main(String args[]) {
	DBSync tool = new DBSync();
	String tempString = null;

	tool.log(decodeString(""));
	tool.log(decodeString(""));
	tool.log(decodeString(""));
	tempString = System.getProperty(decodeString(""));

	if (tempString != null) {
            if (tempString.equalsIgnoreCase(decodeString(""))) {
                useDatabase = true;
                tool.log(decodeString(""));
            } else {
                useDatabase = false;
                tool.log(decodeString(""));
            }
	} else {
            useDatabase = false;
            tool.log(decodeString(""));
	} // else

	if (args.length > 0) {
            args[0] = args[0].trim();

            if (!args[0].equals(EMPTY_TEXT)) {
                tool.log(decodeString("") + args[0]);
                tool.sync(args[0]);
            } else {
                tool.log(decodeString(""));
                tool.sync();
            }
	} else {
            tool.log(decodeString(""));
            tool.sync();
        }

	tool.log(decodeString(""));
	tool.cleanup();
	System.out.println(decodeString(""));
	System.exit(0);
    } // main()

    /**
     * Decodes an obfuscated string literal.
     * @param secret <code>String</code>
     * @return <code>String</code>
     */
    private static String decodeString(final String secret) {
	final char input[] = secret.toCharArray();
	for (int pos = 0; pos < input.length; pos++) {
	    final char c = input[pos];
	    // XOR each character with a key that cycles over five values
	    final int key;
	    switch (pos % 5) {
	    case 0:
		key = 27;
		break;
	    case 1:
		key = 8;
		break;
	    case 2:
		key = 22;
		break;
	    case 3:
		key = 111;
		break;
	    default:
		key = 11;
		break;
	    }
	    input[pos] = (char) (c ^ key);
	} // for
	return new String(input);
    } // decodeString
} // DBSync
