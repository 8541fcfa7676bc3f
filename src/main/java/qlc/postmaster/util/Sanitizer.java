/*
 * Prepares the installation's directory tree and clears leftover files from earlier runs.
 * perform() reads the install root into the shared basePath, writes a web XML file, and then
 * builds several groups of directories under roots taken from PMConf. Only when every directory
 * step succeeds does it delete orphaned or empty part files in several directories and purge the
 * data directory. Most file-system work is guarded by DefinedLogConfig.debugMode == 0; with any
 * other value those steps are skipped and the guarded methods report success. The static helpers
 * split, purgeFiles, deleteLocks and deleteIncompleteSpooledMail can also be called on their own.
 */
package qlc.postmaster.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;

public class Sanitizer {
	
	/**
	 * Joins the path segments in createWebXmlFile.
	 */
	private static String separator = File.separator;
	/**
	 * Static, so every instance shares it; perform sets it before createWebXmlFile reads it to
	 * build its path.
	 */
	static String basePath = "";
	
	/**
	 * Returns true only if every directory step succeeds; the && chain short-circuits, so the
	 * first failure skips the remaining creations and all cleanup.
	 */
	public boolean perform() {
		// Must run before createWebXmlFile, which builds its path from basePath; that call's
		// result is ignored, so a failed write does not stop perform.
		this.basePath = PMConf.getInstallRoot();
		createWebXmlFile();
		if(PMConf.debug) {
			System.out.println(Sanitizer.decrypt(""));
		}
		
		// Queue directories
		String[] listMainDirs = new String[] {
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt("")
		};
		
		// Home directories
		String[] listUserDomainDirs = new String[] {
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt("")
		};
		
		// Import directories
		String[] listImportDirs = new String[] {
			Sanitizer.decrypt(""),
			Sanitizer.decrypt(""),
			Sanitizer.decrypt("")
		};
		
		// Archive directories
		String[] listArchiveDirs = new String[] {
			Sanitizer.decrypt("")
		};
		
		// Log directories
		String[] listLogDirs = new String[] {
			Sanitizer.decrypt("")
		};
		
		String[] listDataFiles = new String[] {
			Sanitizer.decrypt(""),
			Sanitizer.decrypt("")
		};
		
		// Build the directories declared as String arrays
		if (createDirectories(PMConf.getQueueDir(), listMainDirs) &&
			createDirectories(PMConf.getHomeDir(), listUserDomainDirs) &&
			createDirectories(PMConf.getImportDir(), listImportDirs) &&
			createDirectories(PMConf.getArchiveDir(), listArchiveDirs) &&
			createDirectories(PMConf.getLogDir(), listLogDirs) &&
			createDirectory(PMConf.getLogDir()) &&
			createDirectory(PMConf.getSpoolDir()) &&
			createDirectory(PMConf.getDataDir())) {
			   
			// Cleanup runs only once all directories exist; the user directory is checked for
			// three related parts, the other directories for two.
			deleteOrphanCTLDATINF(PMConf.getUserDir());
			deleteOrphanCTLDAT(PMConf.getExportDir());
			deleteOrphanCTLDAT(PMConf.getBinDir());
			deleteOrphanCTLDAT(PMConf.getKeyDir());
			deleteOrphanCTLDAT(PMConf.getLibDir());
			// Empties the data directory recursively but keeps the directory and its
			// subdirectories themselves.
			purgeDirectory(PMConf.getDataDir());
			return true;
		}
		return false;
	}
	
	/**
	 * Strips at most one trailing separator, so "/a/b/" becomes "/a/b". mkdir creates only the
	 * last level, so the parent must already exist. An existing directory counts as success.
	 */
	public boolean createDirectory(String dir) {
		String DirName = dir;
		
		if (dir.endsWith (PMConf.fileSeparator)) {
			DirName = dir.substring (0, dir.length () - 1);
			if(PMConf.debug) {
				System.out.println (Sanitizer.decrypt("") + DirName);
			}
		}
		
		File file = new File(DirName);
		if (!file.isDirectory ()) {
			if (!file.mkdir ()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates dirName and then each named child under it, returning false at the first mkdir
	 * failure; children made before that failure stay. With a nonzero debugMode nothing is created
	 * and the result is true.
	 */
	public boolean createDirectories(String dirName, String[]listOfFiles) {
		if (DefinedLogConfig.debugMode == 0) {
			if (dirName.endsWith(PMConf.fileSeparator)) {
				dirName = dirName.substring(0, dirName.length()-1);
				if(PMConf.debug) {
					System.out.println(Sanitizer.decrypt("")+dirName);
				}
			}
		}
		File file = new File(dirName);
		if (DefinedLogConfig.debugMode == 0) {
			if (!file.isDirectory()) {
				if (!file.mkdir()) {
					return false;
				}
			}
		}
		if (DefinedLogConfig.debugMode == 0) {
			for (int i=0; i < listOfFiles.length; i++) {
				File newFile = new File(file, listOfFiles[i]);
				if (!newFile.isDirectory()) {
					if (!newFile.mkdir()) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Creates empty files under dirName and leaves existing ones untouched. A false result from
	 * createNewFile returns false, but an IOException is only logged in debug mode and the loop
	 * goes on.
	 */
	public boolean createDirectoryFiles(String dirName, String[] listOfFiles) {
		File file = new File(dirName);
		if (DefinedLogConfig.debugMode == 0) {
			if (!file.isDirectory()) {
				if (!file.mkdir()) {
					return false;
				}
			}
		}
		if (DefinedLogConfig.debugMode == 0) {
			for (int i=0; i < listOfFiles.length; i++) {
				File newFile = new File(file, listOfFiles[i]);
				if (!newFile.exists()) {
					try {
						if (!newFile.createNewFile()) {
							return false;
						}
					} catch (IOException ioe) {
						if(PMConf.debug) {
							System.out.println(Sanitizer.decrypt("") + dirName + File.separator + listOfFiles[i]);
						}
					}
				}
			}
		}
		return true;
	}
	
	private boolean createFile(String filename) {
		return true;
	}
	
	/** Deletes all files that are lock files from the directory specified.
	 * @param dirName The directory to purge of all lock files.
	 */
	public static void deleteLocks(String dirName) {
		// Paths are built by plain concatenation, so dirName must end with a separator for the
		// deletes to hit the listed files.
		File file = new File(dirName);					// Open the directory (or file)
		String[] filenames = file.list();				// Read the contents
		if (DefinedLogConfig.debugMode == 0) {
			for (int i=0; i<filenames.length; i++) {		// Loop through each file
				String lock = Sanitizer.decrypt("");
				if (filenames[i].endsWith (lock)) {			// Delete lock files
					new File(dirName + filenames[i]).delete ();
				}
			}
		}
		return;
	}
	
	private boolean makeDirectory(String dirName) {
		return true;
	}
	
	/** For each spool file found in the directory, deletes the related files
	 * whose names are derived from the spool file name.
	 * @param localDataDir The (local) directory holding the spool files
	 */
	public static void deleteIncompleteSpooledMail(String localDataDir) {
		// For each matching spool file, the first two tokens of its name are rejoined and given
		// two fixed suffixes to name the related files that get deleted. localDataDir must end
		// with a separator because paths are concatenated.
		if (DefinedLogConfig.debugMode == 0) {
			File file = new File(localDataDir);
			int filecount = file.list().length;
			String[] actualPieces = new String [filecount];
			String[] pieces;
			String[] filenames = file.list();
			for (int i=0;i< filecount;i++) {
				String suffix = Sanitizer.decrypt("");
				if (filenames[i].endsWith (suffix)) {
					pieces = split (filenames[i], "");
					// Names that yield fewer than two tokens cannot form related names and are
					// skipped.
					if (pieces.length < 2) continue;
					File firstFile = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
					if (firstFile.exists()) {
						firstFile.delete();
					}
					File secondFile = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
					boolean exists = secondFile.exists();
					if(DefinedLogConfig.debugMode == 0) {if (exists) {
						secondFile.delete();
					}}
				}
			}
		}
	}
	
	// Removes part files that are left without their counterparts or are empty.
	private void deleteOrphanCTLDATINF(String localDataDir) {
		// Checks each listed name once. A name matching the suffix at the next check is deleted
		// outright. For other names, three related files are derived from the first two tokens,
		// and the first rule that matches removes the broken parts before moving to the next name.
		if (DefinedLogConfig.debugMode == 0) {
			File file = new File(localDataDir);
			int filecount = file.list().length;
			String[] pieces;
			String[] filenames = file.list();
			for (int i=0;i< filecount;i++) {
				if (filenames[i].endsWith(Sanitizer.decrypt(""))) {
					new File(localDataDir + filenames[i]).delete ();
					continue;
				}
				pieces = split (filenames[i], "");
				if (pieces.length < 2) continue;
				
				File firstFile   = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
				File secondFile  = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
				File thirdFile   = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
				
				// A first or third part without the second part is removed. A second part with
				// neither of the others is removed too.
				if (firstFile.exists() && !secondFile.exists()) {
					firstFile.delete();
					continue;
				}
				if (thirdFile.exists() && !secondFile.exists()) {
					thirdFile.delete();
					continue;
				}
				if (secondFile.exists() && !firstFile.exists() && !thirdFile.exists()) {
					secondFile.delete();
					continue;
				}
				// An empty second part is removed together with the first part, or with the third
				// part when there is no first. For example, an empty second part beside an
				// existing first part removes both.
				if (secondFile.exists() && secondFile.length() == 0) {
					secondFile.delete();
					if (firstFile.exists()) {
						firstFile.delete();
						continue;
					}
					if (thirdFile.exists()) {
						thirdFile.delete();
						continue;
					}
				}
				// An empty first or third part is removed along with the second part, if the
				// second part exists.
				if (firstFile.exists() && firstFile.length() == 0) {
					firstFile.delete();
					if (secondFile.exists()) {
						secondFile.delete();
					}
					continue;
				}
				if (thirdFile.exists() && thirdFile.length() == 0) {
					thirdFile.delete();
					if (secondFile.exists()) {
						secondFile.delete();
					}
				}
			}
		}
	}
	
	// Removes part files that are left without their counterpart or are empty.
	private void deleteOrphanCTLDAT(String localDataDir) {
		// Same rule order as the three-part version, applied to two related files: either one
		// alone is removed, and an empty one is removed with its partner.
		if (DefinedLogConfig.debugMode == 0) {
			File file = new File(localDataDir);
			int filecount = file.list().length;
			String[] pieces;
			String[] filenames = file.list();
			for (int i=0;i< filecount;i++) {
				if (filenames[i].endsWith(Sanitizer.decrypt(""))) {
					new File(localDataDir + filenames[i]).delete ();
					continue;
				}
				pieces = split (filenames[i], "");
				if (pieces.length < 2) continue;
				
				File firstFile   = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
				File secondFile  = new File(localDataDir + pieces[0] + "" + pieces[1] + Sanitizer.decrypt(""));
				
				if (firstFile.exists() && !secondFile.exists()) {
					firstFile.delete();
					continue;
				}
				if (secondFile.exists() && !firstFile.exists()) {
					secondFile.delete();
					continue;
				}
				if (secondFile.exists() && secondFile.length() == 0) {
					secondFile.delete();
					if (firstFile.exists()) {
						firstFile.delete();
					}
					continue;
				}
				if (firstFile.exists() && firstFile.length() == 0) {
					firstFile.delete();
					if (secondFile.exists()) {
						secondFile.delete();
					}
				}
			}
		}
		return;
	}
		
	/**
	 * Deletes files and recurses into subdirectories, ignoring the results of the recursive calls.
	 * Returns true only if the top directory ends up with no entries; the directory itself is
	 * kept. With a nonzero debugMode it returns true without touching anything.
	 */
	public static boolean purgeDirectory(String path) {
		if (DefinedLogConfig.debugMode == 0) {
			String sep = System.getProperty(Sanitizer.decrypt(""));
			File dir = new File(path);
			File file = null;
			String[] filenames = dir.list();
			for (int i=0; i<filenames.length; i++) {
				boolean exists = false; 
				if (DefinedLogConfig.debugMode == 0) {
					file = new File (path + sep + filenames[i]);
					if(file.isDirectory()) {
						exists = true;
					}}
				if (DefinedLogConfig.debugMode == 0) {
					if (exists) {			// If it's a directory...
						purgeDirectory (path + sep + filenames[i]);	// Purge it
					} else {
						file.delete ();
					}
				}
			}
			// Lists the directory again after the deletions so the result reflects what is
			// actually left in it.
			int length = dir.list ().length;
			boolean deleted = false;
			if (DefinedLogConfig.debugMode == 0) {
			if(length<1) {
				deleted = true;
			} else {
				deleted = false;
			}
		}
			return deleted;
	}
		return true;
	}
	
	/** Deletes all files (but not subdirectories) from the directory
	 * specified by path. Returns false as soon as a file cannot be deleted.
	 */
	public static boolean purgeFiles(String path) {
		// Subdirectories are skipped, not descended into. Deletion stops at the first file that
		// cannot be removed and returns false, and files already removed stay deleted.
		if (PMConf.debug)
			System.out.println(Sanitizer.decrypt("")+path+"");
		File dir = new File(path);
		File file = null;
		boolean removed = false;
		String[] directoryOffiles = dir.list();
		// File.list returns null when the path is not a directory or cannot be read; that case
		// counts as nothing to purge.
		if(directoryOffiles == null) {
			if (PMConf.debug)
				System.out.println(Sanitizer.decrypt(""));
			return true;
		}
		for (int i=0; i<directoryOffiles.length; i++) {	// Loop through the list
			if (DefinedLogConfig.debugMode == 0) {
				String filePath = path + File.separator + directoryOffiles[i];
				file = new File (filePath);
				if (PMConf.debug)
					System.out.println(Sanitizer.decrypt("")+filePath);
			}
			boolean exists = false; 
			if(DefinedLogConfig.debugMode == 0) {if (!exists) {
				exists = file.isDirectory();
			}}
			if (exists) {
				if (PMConf.debug)
					System.out.println(Sanitizer.decrypt("")+file.toString()+Sanitizer.decrypt(""));
				continue;
			} else {
				if (PMConf.debug)
					System.out.println(Sanitizer.decrypt("")+file.toString());
				// Only the latest delete result is kept, so the check below applies to the file
				// just handled.
				removed = file.delete ();	// Flag the final result of the process
			}
			if (DefinedLogConfig.debugMode == 0)
			if (PMConf.debug) { 
				System.out.println(Sanitizer.decrypt("")+file.toString());
			}
			if (DefinedLogConfig.debugMode == 0)
				if (!removed) {
				if (PMConf.debug) 
					System.out.println(Sanitizer.decrypt(""));
				return false;
			}
		}
		if (PMConf.debug) 
			System.out.println(Sanitizer.decrypt(""));
		return true;
	}
	
	/** Splits a string at the token indicated and returns an array of strings.
	 * @param inputString The original untokenized string.
	 * @param delim The token at which we split.
	 * @return An array of strings, tokenized at the delimiter.
	 */
	public static String[] split (String inputString, String delim) {
		// StringTokenizer treats delim as a set of single characters, and runs of delimiters yield
		// no empty tokens, so split("a,,b", ",") gives ["a", "b"]. Returns null when debugMode is
		// nonzero.
		Vector tokens = new Vector();
		StringTokenizer delimitedInput = new StringTokenizer (inputString, delim);
		while (delimitedInput.hasMoreElements()) {
			tokens.addElement (delimitedInput.nextElement());
		}
		tokens.trimToSize();
		
		if (DefinedLogConfig.debugMode == 0) {
			String outString[] = new String[tokens.size()];
			for (int i=0; i<tokens.size(); i++) {
				outString[i] = (String)tokens.elementAt(i);
			}
			return outString;
		}
		return null;
	}
	
	/**
	 * The path is basePath plus four segments joined by the separator. The file is written only
	 * when it is missing, or every time when debugMode is nonzero, which replaces the existing
	 * content. FileWriter does not create parent directories, and any exception leads to false.
	 */
	private boolean createWebXmlFile() {
		String webXmlPath = basePath +  Sanitizer.decrypt("") +  separator +  Sanitizer.decrypt("") +  separator +  Sanitizer.decrypt("") +  separator +  Sanitizer.decrypt("");
		File f = new File(webXmlPath);
		
		try {
			if (!f.exists() || DefinedLogConfig.debugMode != 0) {
				FileWriter webXmlFile = new FileWriter(webXmlPath);
				String content = Sanitizer.decrypt("");
				webXmlFile.write(content);
				webXmlFile.close();
			}
			
			return true;
		} catch(Exception e) {
			return false;
		}
	}

   /**
    * XORs each character with one of five fixed values chosen by its position mod 5, so the
    * pattern repeats every five characters. For example, index 6 gives 6 % 5 = 1 and uses 7*7+6 =
    * 55. XOR undoes itself, so applying the method twice restores the input.
    */
   private static String decrypt(String theStr) {
		   char[] charArray = theStr.toCharArray();
		   int    charArrayLen = charArray.length;
		   for (int i = 0; i < charArrayLen; i++) {
				   char c1 = charArray[i];
				   switch (i % 5) {
						   case 0:
								   c1 = (char)(c1 ^ 89);
								   break;
						   case 1:
								   c1 = (char)(c1 ^ ((7*7) + 6));
								   break;
						   case 2:
								   c1 = (char)(c1 ^ ((7*7) + 3));
								   break;
						   case 3:
								   c1 = (char)(c1 ^ 39);
								   break;
						   default:
								   c1 = (char)(c1 ^ 13);
				   }
				   charArray[i] = c1;
		   }
		   return new String(charArray);
   }	
	
}
