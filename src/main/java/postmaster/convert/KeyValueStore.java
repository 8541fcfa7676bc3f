/*
 * Keeps an encoded sectioned key/value file as a list of decoded text lines plus three parallel
 * vectors mapping each section to its keys and values. Loading decodes every line, then
 * processLines walks them, tracking the current section header and feeding key lines to
 * storeValue. Updates change both views: storeValue edits the vectors, writeLine edits the line
 * list, and save encodes the lines back to disk. All state is static, so every instance and
 * openFile share one file.
 */
package postmaster.convert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import postmaster.client.PMConf;

public class KeyValueStore {

	public KeyValueStore(String s) {
		this(s, false);
	}

	/**
	 * Only sets the shared static state; an existing file is loaded, a missing one is created
	 * first, and if creation fails nothing is loaded.
	 */
	public KeyValueStore(String s, boolean flag) {
		autoSave = flag;
		filePath = s;
		File file = new File(s);
		if (file.exists() || createFile()) {
			load();
			processLines();
		}
	}

	public static void openFile(String s, boolean flag) {
		autoSave = flag;
		filePath = s;
		File file = new File(s);
		if (file.exists() || createFile()) {
			load();
			processLines();
		}
	}

	public static void load() {
		int k = INIConverter.mode;
		
		// Each call replaces all four vectors, so earlier contents are discarded even if the file
		// cannot be opened.
		lines = new Vector();
		sections = new Vector();
		keys = new Vector();
		values = new Vector();
		try {
			BufferedReader bufferedreader = null;
			File file = new File(filePath);
			
			try {
				BufferedReader bufferedreader1 = new BufferedReader(
						new InputStreamReader(new FileInputStream(file)));
						bufferedreader = bufferedreader1;
			} catch (Exception exception) {
			}
			String s = "";
			Object obj = null;
			RailFenceCipher railfencecipher = new RailFenceCipher();
			String s2 = new String();
			
			String s1 = "";
			do
			{
				s1 = bufferedreader.readLine();
				
				if(s1 == null) {
					if(k == 0)
					{
						break;
					}
				} else {
					// Lines are stored decoded and trimmed, so every write must encode them again.
					String s3 = railfencecipher.zigzagDecode(s1, "");
					s3 = s3.trim();
					lines.addElement(s3);
				}
			} while(k == 0);
			bufferedreader.close();
			obj = null;
		} catch (Exception exception1) {
			if (PMConf.debugEnabled)
				System.out.println(decryptString("")
						+ exception1.getMessage());
		}
	}

	/**
	 * Writes one encoded line built from a constant, the path and a system property; returns false
	 * on IOException.
	 */
	protected static boolean createFile() {
		try {
			DataOutputStream dataoutputstream = new DataOutputStream(
					new FileOutputStream(filePath));
					RailFenceCipher ciphr = new RailFenceCipher();
					String str = new String("");
					String s = ciphr.zigzagEncode(
							decryptString("") + filePath
									+ System.getProperty(decryptString("")), str);
					
				
					dataoutputstream.writeBytes(s);
				
			
			dataoutputstream.close();
			return true;
		} catch (IOException ioexception) {
			if (PMConf.debugEnabled) {
				System.out.println(decryptString("")
						+ ioexception.getMessage());
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * Key lines before the first section header are passed with a null section, which storeValue
	 * rejects, so they stay only in the line list.
	 */
	protected static void processLines() {
		int k = INIConverter.mode;
		
		String section = null;
		int i = 0;
		if (k == 0)
		{
		 for(; i < lines.size(); i++)
		  {
		String s = (String) lines.elementAt(i);
			boolean flag1 = isSectionLine(s);
		
			if (flag1)
			{
				// The header without its first and last character becomes the current section.
				section = s.substring(1, s.length() - 1);
				continue;
			} 
		
			boolean flag2 = isKeyLine(s);
			if (flag2)
			{
				parseEntry(section, s);
			} 
		}	
		}
	}

	protected static boolean parseEntry(String s, String s1) {
		// Text before position i is the key, text after that one character is the value; an empty
		// key or value is rejected.
		int i = s1.indexOf("");
		String s2 = s1.substring(0, i);
		String s3 = s1.substring(i + 1, s1.length());
		if (s3.length() == 0 || s2.length() == 0)
				return false;
		else return storeValue(s, s2, s3, false);
	}

	public static boolean setValue(String s, String s1, String s2) {
		// The file is written only when autoSave is on; otherwise a later save is needed.
		boolean flag = storeValue(s, s1, s2, true);
		if (autoSave) 
			save();
			
		return flag;
	}

	protected static boolean storeValue(String s, String s1, String s2,
			boolean flag) {
			 if (s == null || s.length() == 0) 
				return false;
			 if (s1 == null || s1.length() == 0)
				return false;

			 // Inner vectors sit at the same index as their section, and a key and its value share
			 // an index. Storing an existing key overwrites it: storing k=1 then k=2 in section a
			 // leaves a's values as [2].
			 if (!sections.contains(s)) {
					sections.addElement(s);
					keys.addElement(new Vector());
					values.addElement(new Vector());
				}
			int j = sections.indexOf(s);

			Vector vector = (Vector) keys.elementAt(j);
			Vector vector1 = (Vector) values.elementAt(j);
			if (!vector.contains(s1)) {
				vector.addElement(s1);
				vector1.addElement(s2);
			}
			
			vector1.setElementAt(s2, vector.indexOf(s1));
			if (flag) {
				writeLine(s, s1, s2);
			}
			return true;
	}

	protected static boolean isSectionLine(String s) {
		return s.startsWith("") &&
				s.endsWith("");
	}

	protected static void writeLine(String s, String s1, String s2) {
		
		int k = INIConverter.mode;
		int j = 0;
		
			int i = indexOfSection(s);
			j = i;
				if (k == 0) {
					// A missing section gets a header appended at the end, so its first key is
					// inserted right after it.
					if (j == -1) {
						appendLine(s);
						i = lines.size() - 1;
					}
					j = sectionEnd(i);
				}

				int i1 = findLineIndex(s1, i, j);
				String s5 = s1 + "" + s2;
				
				// A missing key is inserted at the end of its section, an existing one is replaced
				if (i1 == -1) {
					lines.insertElementAt(s5, j);
				} else {
					lines.setElementAt(s5, i1);
				}
	}

	protected static int findLine(String s, String s1) {
		int i = indexOfSection(s);
		int j = sectionEnd(i);
		return findLineIndex(s1, i, j);
	}

	protected static int findLineIndex(String s, int i, int j) {
		int k = INIConverter.mode;
		// Scans from i up to but not including j for a line starting with the key and separator,
		// returning its index or -1.
		int l = i;
		while (l < j)
		{
			boolean flag = ((String) lines.elementAt(l))
					.startsWith(s + "");
			 if(k != 0)
				 return ((flag) ? 1 : 0);
			if (flag) 
			{
			return l;
			}
			l++;
		}
		return -1;
	}

	protected static void appendLine(String s) {
		String s1;
		s1 = "" + s + "";
		
		lines.addElement(s1);
	}

	protected static int indexOfSection(String s) {
		// Matches whole lines against the wrapped section name, returning the first match or -1.
		String s1 = "" + s + "";
		int k = INIConverter.mode;
		
		int j = 0;
		while (j < lines.size()) {
			boolean flag = s1.equals(lines.elementAt(j));
			if (k != 0)
				return ((flag) ? 1 : 0);
			if (flag)
				return j;
			j++;
		}
		return -1;
	}

	// Returns the index just past the last key line of the section whose header is at i
	protected static int sectionEnd(int i) {
		int j;
		
			j=i + 1;
			
			// A header on the last line ends right after itself; for lines [h, k1, k2, h2] where
			// only k1 and k2 are key lines, sectionEnd(0) is 3.
			if ((j >= lines.size()))
			
				return lines.size();
		for (int l = i + 1; l < lines.size(); l++) {
			if (isKeyLine((String) lines.elementAt(l))) {
				j = l + 1;
			}
			if (isSectionLine((String) lines.elementAt(l))) {
				return j;
			}
		}
		return j;
	}

	protected static boolean isKeyLine(String s) {
		// True only when the line contains the separator and does not start with the excluded
		// prefix.
		boolean flag= s.indexOf("") == -1 ||
				s.startsWith("");
		return !flag;
	}

	public static Vector getLines() {
		// Returns a copy, so callers cannot add or remove the store's lines.
		return (Vector) lines.clone();
	}

	public static String[] getKeys(String s) {
		
		int i = sections.indexOf(s);
		if(i != -1) {
			Vector vector = (Vector)keys.elementAt(i);
			String s2[] = new String[vector.size()];
			vector.copyInto(s2);
			return s2;
		}
		return new String[0];
	}

	public static Vector getKeyVector(String s) {
		Vector vector = new Vector();
		int j = sections.indexOf(s);
		if(j != -1) {
			// Unlike getKeys, this is the store's own key vector, so changing it alters the stored
			// keys; an unknown section gives a new empty vector.
			vector = (Vector)keys.elementAt(j);
			return vector;
		}
		return vector;
		
	}

	public static String[] getSections() {
		String s[] = new String[sections.size()];
		sections.copyInto(s);
		return s;
	}

	public static String getValue(String s, String s1) {
		int j = sections.indexOf(s);
		// Missing sections and keys both yield an empty string.
		if(j == -1)
			return "";
		Vector vector = (Vector) values.elementAt(j);
		int i = ((Vector) keys.elementAt(j)).indexOf(s1);
		if (i != -1)
			return (String) vector.elementAt(i);
		return "";
	}

	public static void removeValue(String s, String s1) {
		int j = sections.indexOf(s);
		if (j == -1)
			return;
			
			Vector vector = (Vector) values.elementAt(j);
			Vector vector1 = (Vector) keys.elementAt(j);
			
			int i = vector1.indexOf(s1);
			
			// Removes the key from the vectors and its line, and drops the whole section once its
			// last key is gone.
			if (i != -1) {
				
				vector.removeElementAt(i);
				vector1.removeElementAt(i);

				i = findLine(s, s1);
				
				if (i != -1)
					lines.removeElementAt(i);

				if (vector1.size() == 0)
					removeSection(s);
				
				if (autoSave)
					save();
			}
	}

	public static void removeSection(String s) {
		int j = sections.indexOf(s);
		if(j == -1)
			return;
		values.removeElementAt(j);
		keys.removeElementAt(j);
		sections.removeElementAt(j);
		int k = indexOfSection(s);
		int l = sectionEnd(k);
		
		// Removes the section header together with its key lines
		for (int i = k; i < l; i++)
		{
			// Each removal shifts later lines up, so index k is removed l - k times.
			lines.removeElementAt(k);
		}
		
		if (autoSave)
			save();
	}

	// Writes all lines to a temporary file, then replaces the original file with it
	public static void save() {
		int k = INIConverter.mode;
		File file = null;
		
		try
		{
		DataOutputStream dataoutputstream;
		
		// On IOException the method returns before the delete and rename, leaving the original
		// file in place.
		file = new File(filePath + decryptString(""));
		
		dataoutputstream = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(file)));
		
		for (int j = 0; j < lines.size(); j++) {
			RailFenceCipher railfencecipher = new RailFenceCipher();
			String s = new String("");
			String s2 = railfencecipher.zigzagEncode((String) lines.elementAt(j), s);
			// Each line is encoded separately and followed by a system property value, matching
			// the line-by-line decoding in load.
			dataoutputstream.writeBytes(s2 + System.getProperty(decryptString("")));
			dataoutputstream.flush();
		}
		dataoutputstream.close();
		
} catch(IOException ioexception)
{
	if (PMConf.debugEnabled) {
		System.out
				.println(decryptString("") + ioexception.getMessage());
	}
	return;
}
		 if(k == 0)
			{
		 File file1;
		 file1 = new File(filePath);
		 boolean flag;
		 flag = file1.exists();
		 if(flag)
			 file1.delete();
	
			file.renameTo(new File(filePath));
			}
		}

	/**
	 * Saves on garbage collection, writing the shared lines to filePath.
	 */
	protected void finalize() {
		save();
	}
	/**
	 * Same cycling five-key XOR as in the listener with different keys; an empty string is
	 * returned unchanged.
	 */
	private static String decryptString(String argString) {
		if (argString.length() == 0) return argString;
		char[] argChar = argString.toCharArray();
		int i = 0;
		// Each character is XORed with a key cycling through five values
		do {
				char ch = argChar[i];
				int key;
			      switch (i % 5) {
		        case 0:
		          key = 95;
		          break;

		        case 1:
		          key = 15;
		          break;

		        case 2:
		          key = 126;
		          break;

		        case 3:
		          key = 16;
		          break;

		        default:
		          key = 89;
		        }

		        argChar[i] = (char) (ch ^ key);
		        i++;
		} while (i < argChar.length);
		return new String(argChar);
	}
	
	/**
	 * When true, setValue, removeValue and removeSection save after each change.
	 */
	protected static boolean autoSave = false;
	/**
	 * Decoded, trimmed lines in file order, including headers and non-key lines.
	 */
	protected static Vector lines;
	protected static Vector sections;
	protected static Vector keys;
	protected static Vector values;
	protected static String filePath = null;
}
