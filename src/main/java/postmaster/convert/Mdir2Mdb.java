/*
 * Copies mail from on-disk spool layouts into the mail store, using one MailFolder per run, with
 * three entry points for three layouts. convert walks one directory per user under the root and
 * passes message directories to transferMails. convert35 reads one file per user through a
 * MessageStoreReader and stores its sections via transferMails35. convert55 matches account
 * folders against values read from property files by getUserInfo(String) and imports box
 * subdirectories via transferMails55. Each entry point calls DatabaseBootstrap.checkTablesPresent
 * before importing and shuts the connection pool down once all users are done.
 */
package postmaster.convert;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStoreException;

/**
 * Imports mail folders from a spool directory into the mail store.
 */
@SuppressWarnings("unchecked")
public class Mdir2Mdb {

  /**
   * Used as the separator in every path built below.
   */
  String separator = File.separator;
  /**
   * Set only by convert55; while it is null, log55 writes nothing to a file.
   */
  private FileWriter logWriter;
  /**
   * Advanced only through getMailCounter.
   */
  long mailCounter = 0;

  /**
   * users maps a key to a directory name: keys go to MailFolder (makeDirectory, sameName), names
   * build paths. A user whose directories are missing is logged and skipped, not treated as an
   * error.
   */
  public void convert(HashMap users, String rootPath) {
    File rootFile = getDir(rootPath);
    if (rootFile == null) {
      System.out.println(decodeString(""));
      return;
    }

    log(decodeString(""));

    // All tables are checked once, before any user is imported.
    DatabaseBootstrap.checkTablesPresent(users);

    Iterator userList = users.keySet().iterator();

    log(decodeString("") + rootPath);
    // The same MailFolder is reused for every user, so the per-user and per-folder calls below
    // must come before each transfer they apply to.
    MailFolder mailFolder = new MailFolder(true);

    while (userList.hasNext()) {
      String key = (String) userList.next();
      String userName = (String) users.get(key);
      String userPath = rootPath + separator + userName;
      File folder = getDir(userPath);
      if (folder == null) {
        log(decodeString("") + userName);
        continue;
      }
      // Runs before the subdirectory check, so a user who is skipped just below has still had
      // makeDirectory called.
      mailFolder.makeDirectory(key);
      folder = getDir(userPath + separator + decodeString(""));

      if (folder == null) {
        log(decodeString("") + userName);
        continue;
      }

      // Two fixed subdirectories are imported in this order, each only if getDir finds it.
      File mailDir = getDir(userPath + separator + decodeString("")
        + separator + decodeString(""));
      if (mailDir != null) {
        transferMails(mailFolder, userName, key, decodeString(""), mailDir);
      }
      mailDir = getDir(userPath + separator + decodeString("")
        + separator + decodeString(""));
      if (mailDir != null) {
        transferMails(mailFolder, userName, key, decodeString(""), mailDir);
      }

      folder = getDir(userPath + separator + decodeString(""));
      if (folder == null) {
        log(decodeString("") + userName);
        continue;
      }

      // list() returns entries of any kind; plain files still pass through sameName and setLabel
      // before the null check skips them.
      String[] folderList = folder.list();
      for (int i = 0; i < folderList.length; i++) {
        File sub = getDir(userPath + separator + decodeString("")
          + separator + folderList[i]);
        mailFolder.sameName(key, folderList[i]);
        mailFolder.setLabel(folderList[i]);
        if (sub == null) {
          continue;
        }
        // As at the user level, two fixed subdirectories of each folder are imported, each only if
        // present.
        sub = getDir(userPath + separator + decodeString("")
          + separator + folderList[i]
          + separator + decodeString(""));
        if (sub != null) {
          transferMails(mailFolder, userName, key, folderList[i], sub);
        }

        File sub2 = getDir(userPath + separator + decodeString("")
          + separator + folderList[i]
          + separator + decodeString(""));
        if (sub2 != null)
          transferMails(mailFolder, userName, key, folderList[i], sub2);
      }
    }

    DatabaseBootstrap.shutdownConnectionPool();
  }

  /**
   * get java file object
   * @return File, or null if the path is not a regular file
   */
  private File getFile(String fPath) {
    // Returns the File only when it is a regular file; any exception is printed and gives null.
    try {
      File f = new File(fPath);
      if (f.isFile()) {
        return f;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * get java directory object
   * @return File, or null if the path is not an existing directory
   */
  private File getDir(String fPath) {
    // A missing path, a non-directory and any exception all give null, so callers only need a null
    // test.
    try {
      File f = new File(fPath);
      if (!f.exists() || !f.isDirectory()) {
        return null;
      }
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Gives null after printing the exception if loading fails.
   */
  private HashMap getUserInfo() {
    AccountLoader aLoader = new AccountLoader();
    try {
      return aLoader.loadAccounts();
    } catch (Exception e) {
      System.out.println(e);
      return null;
    }
  }

  /**
   * get mail counter
   * @return the counter value before incrementing
   */
  private String getMailCounter() {
    // Post-increment: starting at 0, the first call returns "0" and leaves the counter at 1.
    mailCounter += 1;
    return Long.toString(mailCounter - 1);
  }

  /**
   * Imports each entry of srcFolder in turn; a MessageStoreException is logged and the loop goes
   * on, so one bad message does not stop the rest.
   */
  public void transferMails(MailFolder mailFolder, String uName, String userNo, String folderName, File srcFolder) {

    log(decodeString("") + uName + decodeString("") + folderName);

    // listFiles gives null when srcFolder is not a readable directory; callers pass only
    // directories returned by getDir.
    File[] mfiles = srcFolder.listFiles();
    for (int i = 0; i < mfiles.length; i++) {
      String mName = mfiles[i].getName();

      log(decodeString("") + srcFolder.getAbsolutePath() + separator + mfiles[i].getName());

      File mailFile = new File(srcFolder.getAbsolutePath() + separator + mfiles[i].getName());
      log(decodeString(""));

      // import the file into the mail store
      try {
        mailFolder.importFile(mailFile);
        // Flushing after each import means every message is flushed before the next is read.
        mailFolder.flush();
      } catch (MessageStoreException mex) {
        log(mex.toString());
      }
    }

  }

  /**
   * Prints only when PMConf.debugEnabled is set.
   */
  private void log(String m) {
    if (PMConf.debugEnabled)
      System.out.println(m);
  }

  /**
   * Here each user's mail is one file at rootPath/userName, split into sections by
   * MessageStoreReader.
   */
  public void convert35(HashMap users, String rootPath) {

    File rootFile = getDir(rootPath);
    if (rootFile == null) {
      System.out.println(decodeString(""));
      return;
    }

    log(decodeString(""));

    DatabaseBootstrap.checkTablesPresent(users);

    Iterator userList = users.keySet().iterator();

    log(decodeString("") + rootPath);
    MailFolder mailFolder = new MailFolder(true);

    File spoolDir = getDir(rootPath);
    if (spoolDir == null) {
      log(decodeString(""));
      return;
    }
    while (userList.hasNext()) {
      String key = (String) userList.next();
      String userName = (String) users.get(key);

      // Called before the scan, so it happens even when the user's file cannot be read.
      mailFolder.makeDirectory(key);

      boolean bNoFile = false;
      MessageStoreReader mboxSplitter = new MessageStoreReader();
      // Any exception from scanFile sets bNoFile, which skips the user.
      try {
        mboxSplitter.scanFile(rootPath + separator + userName);
      } catch (Exception ex) {
        log(decodeString("") + userName);
        bNoFile = true;
      }
      if (bNoFile) continue;

      transferMails35(mailFolder, userName, mboxSplitter);
    }

    DatabaseBootstrap.shutdownConnectionPool();
  }

  /**
   * Moves the messages of the given splitter into the given MailFolder and
   * logs how many of them were imported.
   */
  public void transferMails35(MailFolder mailFolder, String uName, MessageStoreReader splitter) {

    log(decodeString("") + uName);
    // Sections are numbered from 1 to sectionCount inclusive; with 3 sections the loop opens 1, 2
    // and 3.
    int sectionCount = splitter.getSectionCount();
    int pCount = 0; /* Number of actual imports we've done*/

    for (int i = 1; i <= sectionCount; i++) {

      InputStream is;
      // A section that cannot be opened is logged, skipped and not counted.
      try {
        is = splitter.openSection(i);
      } catch (Exception fex) {
        log(decodeString("") + i + decodeString("") + uName);
        continue;
      }

      // import the message into the mail store
      try {
        mailFolder.storeStream(is);
        mailFolder.flush();
        // Counted only after storeStream and flush both succeed: 5 sections with one open failure
        // and one store failure give 3.
        pCount ++;
      } catch (MessageStoreException mex) {
        log(mex.toString());
      }
    }
    log(decodeString("") + pCount + decodeString("") + uName);

  }

  /**
   * Builds a map from one property value to another for each property file listed under
   * chkFolderPath; files lacking either property are skipped.
   */
  private HashMap getUserInfo(String chkFolderPath) {
    String userName = "";
    String acctName = "";

    System.out.println(decodeString("") + chkFolderPath);

    HashMap users = new HashMap();
    PropertyFiles us = new PropertyFiles();

    Vector userVec = us.listFiles(chkFolderPath);
    int sz = userVec.size();
    System.out.println(decodeString("") + sz);

    // On any exception the map built so far is returned, so later files are not read.
    try {
      Properties accounts = null;
      for (int i = 0; i < sz; ++i) {
        System.out.println(decodeString("") + i + decodeString("") + (String) userVec.get(i) + decodeString(""));
        accounts = us.loadFile((String) userVec.get(i));

        acctName = accounts.getProperty(decodeString(""));
        if (acctName != null) {
          userName = accounts.getProperty(decodeString(""));
          if (userName != null) {
            // A repeated key from a later file replaces the earlier entry.
            users.put(userName, acctName);
            System.out.println(decodeString("") + acctName + decodeString("") + userName + decodeString(""));
          }
        }
      }

    } catch (Exception fex) {
      fex.printStackTrace();
      System.out.println(decodeString(""));
      return users;
    }
    System.out.println(decodeString(""));
    return users;
  }

  /**
   * The root holds one folder per account; each subdirectory of that folder is a box whose two
   * fixed subdirectories hold message files.
   */
  public void convert55(String rootPath, FileWriter logF) {

    logWriter = logF;
    log(decodeString("") + rootPath);
    File rootFolder = getDir(rootPath);

    if (rootFolder == null) {
      System.out.println(decodeString(""));
      return;
    }
    System.out.println(decodeString(""));

    HashMap users = new HashMap();
    // maps each account folder back to its account key
    HashMap folderOwners = new HashMap();
    String folderName = "";
    String acctName = "";
    // The property-file directory is built from a system property plus fixed segments.
    HashMap userAccts = getUserInfo(System.getProperty(decodeString("")) + File.separator + decodeString("")
      + File.separator + decodeString("") + File.separator + decodeString(""));

    // Inverts userAccts so a folder name can be looked up directly; if two keys share a value,
    // whichever HashMap iteration reaches last wins.
    Iterator userList = userAccts.keySet().iterator();
    String userKey = "";
    while (userList.hasNext()) {
      userKey = (String) userList.next();
      folderOwners.put(userAccts.get(userKey), userKey);
    }

    log(decodeString(""));
    DatabaseBootstrap.checkTablesPresent(userAccts);

    MailFolder mfolder = new MailFolder(true);
    String[] flst = rootFolder.list();
    int BList = flst.length;
    System.out.println(decodeString("") + BList);

    String boxName = "";
    File newFolder = null;
    File curFolder = null;
    for (int i = 0; i < BList; i++) {
      folderName = flst[i];
      log55(decodeString("") + folderName + decodeString(""));
      // Folders with no matching entry are reported and skipped.
      acctName = (String) folderOwners.get(folderName);
      if (acctName == null) {
        System.out.println(decodeString("") + folderName + decodeString(""));
        log55(decodeString(""));
        continue;
      }

      File usrMD = getDir(rootPath + separator + folderName);
      if (usrMD == null) {
        log(decodeString("") + folderName);
        continue;
      }
      System.out.println(decodeString("") + acctName);

      // Entries that are not directories give null from getDir below and are skipped.
      String[] subFolderList = usrMD.list();
      int fbs = subFolderList.length; // Folder Box List size
      for (int k = 0; k < fbs; ++k) {
        boxName = subFolderList[k];
        File BOXfolder = getDir(rootPath + separator + folderName + separator + boxName);
        System.out.println(decodeString(""));
        if (BOXfolder == null) {
          log(decodeString("") + boxName + decodeString("") + folderName);
          continue;
        }
        // The directory and label are set for each box before either subdirectory is transferred,
        // so both imports go under this box.
        mfolder.makeDirectory(acctName);
        mfolder.setLabel(boxName);
        log(decodeString("") + folderName + decodeString("") + BOXfolder);

        newFolder = getDir(rootPath + separator + folderName + separator + boxName
          + separator + decodeString(""));
        if (newFolder != null) {
          transferMails55(mfolder, boxName, newFolder);
        }
        curFolder = getDir(rootPath + separator + folderName + separator + boxName
          + separator + decodeString(""));
        if (curFolder != null) {
          transferMails55(mfolder, boxName, curFolder);
        }
      }
      log55(decodeString(""));
    }

    DatabaseBootstrap.shutdownConnectionPool();
    System.out.println(decodeString(""));
  }

  /**
   * Imports with importFileKeep and keep set to true, writing per-file results to the log file
   * through log55.
   */
  public void transferMails55(MailFolder mailFolder, String folderName, File srcFolder) {
    System.out.println(decodeString(""));
    boolean keep = true;

    log55(decodeString("") + folderName + "" + srcFolder.getName() + decodeString(""));
    int msgCount = 0; /* Number of actual imports we've done*/

    File[] mfiles = srcFolder.listFiles();
    for (int i = 0; i < mfiles.length; i++) {
      String mName = mfiles[i].getName();

      log(decodeString("") + srcFolder.getAbsolutePath() + separator + mName);

      File mailFile = new File(srcFolder.getAbsolutePath() + separator + mName);
      log(decodeString(""));

      // import the file into the mail store
      try {
        System.out.println(decodeString("") + mailFile.getName());
        mailFolder.importFileKeep(mailFile, keep);
        log55("\t" + mailFile.getName() + decodeString(""));
        // Success adds one and a MessageStoreException subtracts one, so 4 files with one failure
        // end at 3 - 1 = 2.
        msgCount++;
        mailFolder.flush();
      } catch (MessageStoreException mex) {
        log55(decodeString("") + mailFile.getName() + decodeString(""));
        msgCount--;
        log(mex.toString());
      }
    }

    log55(decodeString("") + folderName + "" + srcFolder.getName() + decodeString(""));
    // Only a positive count is written as a number.
    if (msgCount > 0) {
      log55(msgCount + decodeString(""));
    } else {
      log55(decodeString(""));
    }

    System.out.println(decodeString("") + mfiles.length + decodeString("") + srcFolder.getAbsolutePath());
    // With PMConf.flowCheck set, the static INIConverter.mode is incremented once per call.
    if (PMConf.flowCheck) {
      INIConverter.mode++;
    }
  }

  /**
   * Writes a conversion message to the log file, if one was given.
   */
  private void log55(String lMsg) {
    System.out.println(decodeString(""));

    // The message is written as given, with no line separator added and no flush here; write
    // errors are printed and ignored.
    if (logWriter != null) {
      try {
        logWriter.write(lMsg, 0, lMsg.length());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    System.out.println(decodeString(""));
  }

  /**
   * Decodes an obfuscated string literal.
   */
  private static String decodeString(String s) {
    // The check comes first because the do-while below would index ca[0] even when the array is
    // empty.
    if (s.length() == 0) return s;
    char[] ca = s.toCharArray();
    int sz = ca.length;
    int i = 0;
    do {
      // Each character is XORed with one of five constants picked by its position mod 5, so
      // applying the method twice returns the input.
      ca[i] = (char) (ca[i] ^ ((i % 5 == 0) ? 34 : i % 5 == 1 ? 42 : i % 5 == 2 ? 21 : i % 5 == 3 ? 55 : 122));
      i++;
    } while (i < sz);
    return new String(ca);
  }
}
