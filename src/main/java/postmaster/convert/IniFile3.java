/*
 * Keeps a sectioned key-value settings file in memory, reading each line through RailFenceCipher's
 * zigzagDecode and writing it back through zigzagEncode. All state is static, so every IniFile3
 * instance and the static load method share one file, one line list and one parsed view. readFile
 * loads the raw lines, and parseLines builds parallel vectors of section names, key vectors and
 * value vectors, which the getters read. setValue, removeValue and removeSection update both the
 * vectors and the raw lines, so save writes the edited lines back with other lines left in place.
 * load or a constructor must run first, since the vectors are null until readFile.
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

public class IniFile3 {
	/**
	 * Decoded, trimmed lines of the file in order; save writes exactly these, so they must stay in
	 * step with the parsed vectors.
	 */
	protected static Vector lines;	
	/**
	 * Index i of sectionNames matches the key Vector at i of sectionKeys and the value Vector at i
	 * of sectionValues, and a key and its value share an index; every insert or removal must touch
	 * all of them at the same index.
	 */
	protected static Vector sectionNames, sectionKeys, sectionValues;
	protected static String filePath;
	/**
	 * When true, setValue, removeValue and removeSection write the file after each change.
	 */
	protected static boolean autoSave = false;

    /**
     * Delegates with autoSave off, so changes reach disk only through save or finalize.
     */
    public IniFile3  (String filePath) {
        this(filePath, false);
    }

	/**
	 * Writes the shared static fields, so a second instance redirects every earlier one to the new
	 * path. If the file is missing and cannot be created, the vectors keep what they held before,
	 * which is null on first use.
	 */
	public IniFile3 (String filePath, boolean autoSave) {
		this.autoSave = autoSave;
		this.filePath = filePath;
		File file = new File (filePath);
		if (! file.exists ())
			if (! createFile ())
				return;
		readFile ();
		parseLines ();
	}

        public static void load(String filePath, boolean autoSave) {
                IniFile3.autoSave = autoSave;
                IniFile3.filePath = filePath;
                File file = new File (filePath);
                if (! file.exists ())
                        if (! createFile ())
                                return;
                readFile ();
                parseLines ();
        }

	public static void readFile() {
		// All four vectors are reset first, so a reload never mixes in entries from an earlier
		// file.
		lines = new Vector ();
		sectionNames = new Vector ();
		sectionKeys = new Vector ();
		sectionValues = new Vector ();
		try {
			BufferedReader file_R = null;
			// an unopenable file shows up as a failed read below
			try {
	    		file_R = new BufferedReader (new InputStreamReader (
				new FileInputStream (new File (filePath))));
			}
			catch (Exception e) {}
	    		String newLine = "";
			RailFenceCipher rfc = new RailFenceCipher();
			String line_dec = new String();
			while(true) {
				newLine = file_R.readLine();
				if (newLine==null) break;
				line_dec = rfc.zigzagDecode(newLine,""); 
				lines.addElement((line_dec).trim());
			}
	    		file_R.close ();
	    		file_R = null;
		}
		catch (Exception e) {if(PMConf.debugEnabled) System.out.println(unscramble("")+e.getMessage());}
	}

	/**
	 * Writes one encoded string built around filePath so a new file is not empty; on IOException
	 * it returns false and the caller skips reading.
	 */
	protected static boolean createFile () {
		try {
			DataOutputStream file_W = new DataOutputStream (
				new FileOutputStream (filePath));
			RailFenceCipher rfc = new RailFenceCipher();
			String key = new String("");
			String enc = new String();
			file_W.writeBytes (rfc.zigzagEncode(unscramble("") + filePath  + System.getProperty (unscramble("")),key));
			file_W.close ();
			return true;
		}
		catch (IOException e) {
			if(PMConf.debugEnabled) System.out.println(unscramble("") + e.getMessage ());
			return false;
		}
	}

	/**
	 * Walks the lines once, remembering the last section header. An entry before any header is
	 * passed with a null section, which putValue rejects, so it is dropped.
	 */
	protected static void parseLines () {
		String currentSection = null, line = null, pair = null;
		for (int i=0; i<lines.size (); i++) {
			line = (String)lines.elementAt (i);
			if(isSectionLine (line)) {
				// Drops the first and last character of the header: a 6-character line yields
				// characters 1 to 4.
				currentSection = line.substring (1, line.length () - 1);
				continue;
			}
			if(isEntryLine (line)) {
				pair = line;
				addPair (currentSection, pair);
				continue;
			}
		}
	}

	/**
	 * Text before the first separator is the key, text after it the value; an empty key or value
	 * is skipped. update is false because the line already exists in lines.
	 */
	protected static boolean addPair (String section, String pair) {
		int equals = pair.indexOf ("");
		String key = pair.substring (0, equals);
		String value = pair.substring (equals + 1, pair.length ());
		if(value.length () == 0 || key.length () == 0) return false;
		return putValue (section, key, value, false);
	}

	/**
	 * Returns false without any change when section or key is null or empty.
	 */
	public static boolean setValue (String section, String key, String value) {
		boolean result = putValue (section, key, value, true);
		if(autoSave) save();
		return result;
	}

	/**
	 * A new key is appended with its value, and setElementAt then overwrites the value at the
	 * key's index, replacing the old value of a known key. So if a section holds the same key
	 * twice, the second value wins in the vectors while both lines stay in lines.
	 */
	protected static boolean putValue (String section, String key, String value, boolean update) {
		if(section==null||section.length () == 0||key == null||key.length () ==  0) return false;
		if(! sectionNames.contains (section)) {
			sectionNames.addElement (section);
			sectionKeys.addElement (new Vector());
			sectionValues.addElement (new Vector());
		}
		int position = sectionNames.indexOf (section);
		Vector keys = (Vector)sectionKeys.elementAt (position);
		Vector values = (Vector)sectionValues.elementAt (position);
		if(! keys.contains (key)) {
			keys.addElement (key);
			values.addElement (value);
		}
		values.setElementAt (value, keys.indexOf (key));
		if(update) updateLine (section, key, value);
		return true;
	}

	protected static boolean isSectionLine (String line) {
		return line.startsWith ("") && line.endsWith ("");
	}

	/**
	 * A missing header is appended at the end and becomes sectionStart. An existing key line
	 * inside the section is replaced; otherwise the new line goes at sectionEnd, just after the
	 * section's last entry.
	 */
	protected static void updateLine (String section, String key, String value) {
		int sectionStart = findSectionLine (section), sectionEnd;
		if(sectionStart==-1) {
			appendLine (section);
			sectionStart = lines.size () - 1;
		}
		sectionEnd = findSectionEnd (sectionStart);
		int line = indexOfLine (key, sectionStart, sectionEnd);
		if(line==-1) 
			lines.insertElementAt (key  + "" + value, sectionEnd);
		else 
			lines.setElementAt (key  + "" + value, line);
	}

	protected static int findLine (String section, String key) {
		int index = findSectionLine (section), end = findSectionEnd (index);
		return indexOfLine (key, index, end);
	}

	/**
	 * Searches start to end-1 and returns the first line beginning with the key and separator, or
	 * -1.
	 */
	protected static int indexOfLine (String key, int start, int end) {
		for (int i = start; i<end; i++) {
			if(((String)lines.elementAt (i)).startsWith (key  + ""))
				return new Integer (i).intValue ();
		} 
		return -1;
	}

	protected static void appendLine (String line) {
		lines.addElement ("" + line + "");
	}

	protected static int findSectionLine (String section) {
		section = "" + section + "";
		for (int i=0; i<lines.size (); i++) {
			if(section.equals ((String)lines.elementAt (i)))
				return new Integer (i).intValue ();
		} 
		return -1;
	}

	/**
	 * Returns one past the last entry line before the next header. Example: header at 3, entries
	 * at 4 and 5, a non-entry line at 6, next header at 7 gives 6. With no entries it gives
	 * sectionStart + 1.
	 */
	protected static int findSectionEnd (int sectionStart) {
		int position = sectionStart + 1;
		if(sectionStart >= lines.size ()) return lines.size ();
		for (int i=sectionStart + 1; i<lines.size (); i++) {
			if(isEntryLine ((String)lines.elementAt (i)))
				position = i + 1;
			if(isSectionLine ((String)lines.elementAt (i)))
				return position;
		}
		return position;
	}

	protected static boolean isEntryLine (String line) {
		return line.indexOf ("") != -1 && ! line.startsWith ("");
	}

	public static Vector getLines () {
		return (Vector)lines.clone ();
	}

	public static String[] getKeys (String section) {
		int sectionIndex = sectionNames.indexOf (section);
		if(sectionIndex != -1) {
			Vector vKeys = (Vector)sectionKeys.elementAt (sectionIndex);
			String[] keys = new String[vKeys.size ()];
			vKeys.copyInto (keys);
			return keys;
		}
		return new String[0];
	}

	/**
	 * Unlike getKeys, returns the stored key vector itself, so changing it changes the parsed
	 * state.
	 */
	public static Vector getKeyList (String section) {
		Vector vKeys = new Vector();
		int sectionIndex = sectionNames.indexOf (section);
		if(sectionIndex != -1) 
			return (Vector)sectionKeys.elementAt (sectionIndex);
		else
			return vKeys;
	}

	public static String[] getSections () {
		String[] sections = new String[sectionNames.size ()];
		sectionNames.copyInto (sections);
		return sections;
	}

	public static String getValue (String section, String key) {
		int sectionIndex = sectionNames.indexOf (section);
		if(sectionIndex==-1) return "";
		Vector values = (Vector)sectionValues.elementAt (sectionIndex);
		Vector keys = (Vector)sectionKeys.elementAt (sectionIndex);
		int keyIndex = keys.indexOf (key);
		if(keyIndex != -1)
			return (String)values.elementAt (keyIndex);
		else
			return "";
	}

	/**
	 * Key and value are removed at the same index to keep them aligned. When the last key goes,
	 * the section goes too; with autoSave on, removeSection saves and this method saves again.
	 */
	public static void removeValue (String section, String key) {
		int position = sectionNames.indexOf (section);
		if(position==-1) return;
		Vector vValues = (Vector)sectionValues.elementAt (position);
		Vector vKeys = (Vector)sectionKeys.elementAt (position);
		int index = vKeys.indexOf (key);
		if(index==-1) 
			return;
		vValues.removeElementAt (index);
		vKeys.removeElementAt (index);
		int line = findLine (section, key);
		if(line != -1) lines.removeElementAt (line);
		if(vKeys.size ()==0) {
			removeSection (section);
		}
		if(autoSave) save();
	}

	public static void removeSection (String section) {
		int sectionIndex = sectionNames.indexOf (section);
		if(sectionIndex==-1) 
			return;
		else {
			sectionValues.removeElementAt (sectionIndex);
			sectionKeys.removeElementAt (sectionIndex);
			sectionNames.removeElementAt (sectionIndex);
		}
		int start = findSectionLine (section), end = findSectionEnd (start);
		// Each removal shifts later lines down, so removing at start end - start times deletes the
		// block.
		for (int i=start; i<end; i++)
			lines.removeElementAt (start);
		if(autoSave) save();
	}

	/**
	 * Writes all lines to a side file named from filePath, then replaces the old file by delete
	 * and rename. On IOException it returns before the old file is touched, so its contents
	 * survive.
	 */
	public static void save() {
		File file = null;
		try {
			file = new File (filePath + unscramble(""));
			DataOutputStream s = new DataOutputStream (
				new BufferedOutputStream (new FileOutputStream (file)));
			for (int i=0; i<lines.size (); i++) {
				RailFenceCipher rfc = new RailFenceCipher();
				String key = new String("");
				String enc = new String();
				enc = rfc.zigzagEncode((String)lines.elementAt (i),key);
				s.writeBytes (enc  + System.getProperty (unscramble("")));
				s.flush();
			}
			s.close ();
		}
		catch (IOException e) {
			if(PMConf.debugEnabled) System.out.println(unscramble("") + e.getMessage ());
			return;
		}
		File oldFile = new File (filePath);
		boolean oldFileExisted = oldFile.exists ();
		if(oldFileExisted) oldFile.delete ();
		file.renameTo (new File (filePath));
	}

	/**
	 * Runs only when the garbage collector finalizes an instance, and saves the shared static
	 * state.
	 */
	protected void finalize () {
		save();
	}

/**
 * XORs each character with a five-value key repeated by position, so index 5 uses the same value
 * as index 0; applying it twice returns the input.
 */
private static String unscramble(String s) {
	char[] chars = s.toCharArray();  
	for(int i = 0, max = chars.length; i < max; i++)
		chars[i] ^= (new char[] {81, 116, 4, 52, 107})[i % 5];
	return new String(chars);
}

}
