/*
 * Moves mail between two on-disk layouts as a standalone tool whose behavior depends on the static
 * INIConverter.mode, and most steps run only when that mode is 0. main builds the single instance,
 * whose constructor fixes three root paths and opens the shared static log writer. A system
 * property then picks the direction. convertDirToDB hands the directory root and the log writer to
 * Mdir2Mdb, while convertDBToDir walks the DB root, reads each user's properties from the
 * configuration directory, builds a target tree with createUserEnv and copies files with
 * transferMail. Every step reports through log, which writes to the shared writer, so the writer
 * must be opened before the conversions and flushed and closed after them.
 */
package postmaster.convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import qlc.postmaster.util.PropFileManager;

public class MailConvertor {

// +++ Fields +++
   private        String     dbRoot;
   private        String     dirRoot;
   private        String     confDir;
   /**
    * Shared by the static main and the instance methods; the constructor sets it and main reads it
    * for the final report of where the log went.
    */
   private static File       logFile;
   private        static String  systemProperty;
   /**
    * Stays null when the log file could not be opened or created; log then writes nothing and main
    * skips closing it.
    */
   private        static FileWriter logWriter;
// ---  Fields ---
   private final static String empty = "";

   /**
    * Private, and main is its only caller. It fills the static systemProperty first, since main
    * compares that value right after construction, then builds each of the three roots as a
    * three-part path joined with the platform separator.
    */
   private MailConvertor() {
   	  int MODE = INIConverter.mode;
   	  System.out.println(decode(""));
      systemProperty = System.getProperty(decode(""));
      this.dbRoot    = decode("") + File.separator + decode("") + File.separator + decode("");
      this.dirRoot   = decode("") + File.separator + decode("") + File.separator + decode("");
      this.confDir   = decode("") + File.separator + decode("") + File.separator + decode("");
      boolean status = true;
      try{
         // A missing log file is created only in mode 0, and the writer is opened only when the
         // file then exists. FileWriter without append truncates any earlier content. Any
         // exception is printed and leaves logWriter null.
         logFile   = new File(decode(""));
         status    = logFile.exists();
         if(MODE == 0) {
         	if(!status) status = logFile.createNewFile();
         }
         if(status) logWriter = new FileWriter(logFile);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      System.out.println(decode(""));
   }

   public static void main(String[] args) {
   	  int MODE = INIConverter.mode;
   	  System.out.println(decode(""));
      MailConvertor convertor = new MailConvertor();
      // A case-insensitive match picks the directory-to-DB direction. Any other value picks
      // DB-to-directory, and so does an unset property, because equalsIgnoreCase returns false for
      // null.
      boolean status = decode("").equalsIgnoreCase(systemProperty);
      if(MODE == 0) {
      if(status) {
         convertor.convertDirToDB();
         if(MODE != 0)
            convertor.convertDBToDir();
      }
      else
      	convertor.convertDBToDir();
      }
      System.out.println(decode(""));
      convertor.log(decode(""));
      System.out.println(decode("") + logFile.getAbsolutePath());
      if(MODE == 0) {
      // Flushing and closing happen only here, so log text buffered by the FileWriter reaches disk
      // just before the process exits.
      if(logWriter != null) {
         try {
            logWriter.flush();
            logWriter.close();
         }catch (Exception e) {
            e.printStackTrace();
         }
      }
      System.exit(0);
     }
   }

/**
*  Converts user accounts from the DB layout to the directory layout.
*  Every entry of the DB root is looked up in the configuration directory,
*  a user directory structure is created and the files of the user's
*  DB directory are copied into it.
*/
   private boolean convertDBToDir() {
   	  // The returned status reflects only whether the directory root exists or could be created,
   	  // not how individual users fared.
   	  int MODE = INIConverter.mode;
   	  System.out.println(decode(""));
      boolean status = true;
      System.out.println(decode(""));
      File dbRootDir = null;
      System.out.println(decode(""));
      System.out.println(decode(""));
      log(decode(""));
      log(decode(""));
      log(decode(""));
      log(new Date().toString());
      log(decode(""));
      System.out.println(decode(""));
      try{
         dbRootDir = new File(this.dbRoot);
         File dirRootDir = new File(this.dirRoot);
         status = dirRootDir.isDirectory();
         // mkdirs also creates missing parents, which matters because createUserEnv later uses
         // single-level mkdir beneath this root.
         if(MODE == 0) {
          if(!status)  {
         	status = dirRootDir.mkdirs();
          }
         }
         if(!status) {
            System.out.println(decode(""));
            status = false;
         }
      }catch(Exception e) {
        e.printStackTrace();
        status = false;
        log(decode(""));
      }
      System.out.println(decode("") + status);
      if(MODE == 0) {
         if(status) {
         String[] userDirs = dbRootDir.list();
         // list returns null when the DB root is not a readable directory; counting that as zero
         // entries makes the loop end at once.
         int nDirs   = (userDirs == null) ? 0 : userDirs.length;
         try{
         System.out.println(decode("") + nDirs);
         // The loop runs only in mode 0 and ends through the break once i reaches nDirs; a skipped
         // user moves on with continue.
         for(int i = 0; MODE == 0;i++) {
         	if(i >= nDirs) break;
         	String userName = userDirs[i];
            System.out.println(decode("") + i +decode("") + userName);
            if(MODE == 0) {
            if(!isValidUserName(userName)) {
               System.out.println(decode("") + userName);
               continue;
            }
            }
            PropFileManager confStore = new PropFileManager();
            Properties userProps = null;
            // An IOException while loading this user's properties skips only this user, after
            // logging the name.
            try{ userProps = confStore.loadProp(this.confDir, userName, 1);}
            catch (java.io.IOException e) {
                log(decode("") + userName);
                e.printStackTrace();
                continue;
            }
            String userID = userProps.getProperty(decode(""));
            if(MODE == 0) {
            if(userID == null) {
               System.out.println(decode("") + userName);
               log(decode("")+userName+decode(""));
               log(decode(""));
               continue;
            }
            log(decode("") + userID + decode(""));
            System.out.println(decode("") + userName + decode("")+userID);
            // From here userID holds a path under the directory root, and after createUserEnv it
            // holds the deepest target directory that receives the copies.
            userID = new String(this.dirRoot + File.separator + userID);
            }
            log(decode(""));
            if(MODE == 0)
                if((userID = this.createUserEnv(userID)) == null) {
                    log(decode(""));
                    continue;
                }
            log(decode(""));
            try {
                // The user's DB directory is read as a flat list of entries, and each one is
                // passed to transferMail. msgCount counts only the entries copied without error,
                // so five entries with one failure log a count of four.
                File userDbDir = new File(this.dbRoot + File.separator + userName);
                if(MODE == 0) {
                if(userDbDir == null) continue;
                if(!userDbDir.isDirectory())  {
                    System.out.println(decode("") +userName+ decode(""));
                    log(decode(""));
                    continue;
                }
                log(decode(""));
                }
                File[] folders = userDbDir.listFiles();
                int nFolders = folders.length;
                int msgCount=0;
                for(int j = 0; MODE == 0; j++) {
                   if(j >= nFolders) break;
                   log(decode("")+folders[j].getName()+decode(""));
                   if(MODE == 0)
                    if(!transferMail(folders[j], userID)) {
                        log(decode("")+folders[j].getName()+decode(""));
                        continue;
                    }
                    msgCount++;
                }
                log(decode(""));
                if(MODE == 0)
                 if(msgCount > 0) {
                   log(msgCount+decode(""));
                 }
                 else {
          		    log(decode(""));
          	     }
              }catch(Exception e) {
                   // An exception for one user, such as a failed listing, is printed and the loop
                   // moves on to the next user.
                   e.printStackTrace();
                   continue;
              }
         }
         }catch(Exception e) {
           e.printStackTrace();
         }
         }
	     System.out.println(decode(""));
      }
      return status;
   }

   private boolean convertDirToDB() {
   	  System.out.println(decode(""));
      boolean status = true;
      log(decode(""));
      log(decode(""));
      log(decode(""));
      log(new Date().toString());
      log(decode(""));
      // The directory root and the shared writer go to Mdir2Mdb, so its output lands in the same
      // log; this method returns true whatever the conversion does.
      new Mdir2Mdb().convert55(this.dirRoot, logWriter);
      System.out.println(decode(""));
      return status;
   }
   private boolean isValidUserName(String name) {
   	  System.out.println(decode(""));
      // The test is case-sensitive, and the caller skips entries whose names start with neither
      // decoded prefix.
      return (name.startsWith(decode("")) || name.startsWith(decode("")));
   }

   /**
    * Copies srcMail line by line into a file of the same name inside dest, replacing any existing
    * file. readLine drops line terminators, so each line gets the decoded suffix appended before
    * it is written. Returns false when either file cannot be opened or after a read or write
    * error; errors while closing are printed but do not change the result.
    */
   private boolean transferMail(File srcMail, String dest) {
   	   int MODE = INIConverter.mode;
   	   System.out.println(decode(""));
   	   BufferedReader  reader = null;
   	   BufferedWriter  writer = null;
       String          mailFileName = srcMail.getName();
       boolean status = true;
       try {
       	File destFile = new File(dest + File.separator + mailFileName);
       	if(destFile != null) {
            writer = new BufferedWriter(new FileWriter(destFile));
            reader = new BufferedReader(new FileReader(srcMail));
       	}
       }catch (Exception e){
       	e.printStackTrace();
       	return false;
       }
       String str = empty;
       try{
       	if(MODE != 0) {
       		str = str + decode("");
       		writer.write(str, 0, str.length());
       	}
       	while(true) {
       		if((str = reader.readLine()) != null) str = str + decode("");
       		else if(MODE == 0) {
       			break;
       		}
       		writer.write(str, 0, str.length());
       	}
       }catch (java.io.IOException e) {
            e.printStackTrace();
            status = false;
       }
       try{
       // Closing runs after both success and read errors, so both handles are released and the
       // buffered output is flushed.
       reader.close();
       writer.flush();
       writer.close();
       }catch(Exception e) {
       	e.printStackTrace();
       }
       System.out.println(decode(""));
       if(MODE == 0) {
       if(status) return true;
       else status = false;
       }
       return status;
   }

   /**
    * Builds the user's tree one level at a time with mkdir, so each parent must already exist,
    * starting from userDir, whose parent is the directory root. Directories that already exist are
    * kept, and status then keeps its earlier true value. Returns the path of the last directory,
    * or logs the first directory that could not be created and returns null.
    */
   private String createUserEnv(String userDir) {
   	    System.out.println(decode(""));
   	    File usersDir = new File(userDir);
   	    String targetDir;
   	    File targetDirFile;
        try {
            boolean status = true;
            if(!usersDir.isDirectory()) status = usersDir.mkdir();
            if(!status) {
                 log(decode("") + userDir + "\n");
                 return null;
            }
            String baseDir = userDir +File.separator + decode("");
            File baseDirFile = new File(baseDir);
            if(!baseDirFile.isDirectory()) status = baseDirFile.mkdir();
            if(!status) {
          	     log(decode("") + baseDir + "\n");
          	     return null;
            }
            File firstSubDir = new File(baseDir + File.separator + decode(""));
            if(!firstSubDir.isDirectory()) status = firstSubDir.mkdir();
            if(!status) {
          	     log(decode("") + baseDir + File.separator + decode(""));
          	     return null;
            }
            File secondSubDir = new File(baseDir + File.separator + decode(""));
            if(!secondSubDir.isDirectory()) status = secondSubDir.mkdir();
            if(!status) {
          	     log(decode("") + baseDir + File.separator + decode(""));
          	     return null;
           }
           targetDir = baseDir + File.separator + decode("");
           targetDirFile = new File(targetDir);
           if(!targetDirFile.isDirectory()) status = targetDirFile.mkdir();
           if(!status) {
          	     log(decode("") + targetDir + File.separator + decode(""));
          	     return null;
           }
        }catch (Exception e){
        	e.printStackTrace();
        	return null;
        }
        System.out.println(decode("")+targetDirFile.getName());
        return targetDir;
   }

   /**
    * Writes the text exactly as given, with no added line break, and only in mode 0 with an open
    * writer. Write errors are printed and otherwise ignored, so logging never stops a conversion.
    */
   private void log(String logStr) {
   	System.out.println(decode(""));
   	int MODE = INIConverter.mode;
   	if(MODE == 0) {
         try{ if(logWriter != null)
                 logWriter.write(logStr, 0, logStr.length());
         }catch (Exception e) {
         	e.printStackTrace();
         }
         System.out.println(decode(""));
       }
   }
 // -+-+-  HELPER METHODS  -+-+- //

   private static String decode(String inputStr) {
		// XORs each character with a key that repeats every five positions, chosen by i % 5. For
		// example, index 7 gives 7 % 5 = 2 and uses 70. XOR is its own inverse, so applying decode
		// twice returns the input.
		char[] buf = inputStr.toCharArray();
		int cnt = buf.length;
		for (int i = 0; i < cnt; i++) {
			buf[i] = (char) ( buf[i] ^ 
				(char)(i % 5 == 0 ? 51 : i % 5 == 1 ? 19 : i % 5 == 2 ? 70 : i % 5 == 3 ? 120 : 72));
		}
		return new String(buf);
	}

}
