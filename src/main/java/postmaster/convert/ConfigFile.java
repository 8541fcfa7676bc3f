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

/**
	Reads and writes a sectioned configuration file whose lines are stored encoded.
	With ConfigFile.open(filename, autoSave) a static configuration file is used.
*/
public class ConfigFile {
	//lines contains the lines of the file. 1 line means 1 String.
	protected static Vector lines;
	//sections contains the section names as strings. keyNames and keyValues hold, at the same index,
	//a vector of key names and a vector of values for that section
	protected static Vector sections, keyNames, keyValues;
	//file storing the ConfigFile
	protected static String filePath;
	protected static boolean autoSave = false;
	
	public ConfigFile(String filePath) {
		this(filePath,false);
	}
	public ConfigFile(String filePath, boolean autoSave) {
		ConfigFile.autoSave = autoSave;
		ConfigFile.filePath = filePath;
		File file = new File(filePath);
		if (!file.exists())//if file doesn't exist
			if (!createFile())//create it, if it fails creating it returns
				return;
		//reads the lines and parses the sections
		readLines();
		parseSections();
	}
	
	//opens the shared configuration file, same as the constructor without creating an instance
	public static void open(String filePath, boolean autoSave) {
		ConfigFile.autoSave = autoSave;
		ConfigFile.filePath = filePath;
		File file = new File(filePath);
		if (!file.exists())//if file doesn't exist
			if (!createFile())//create it, if it fails creating it returns
				return;
		//reads the lines and parses the sections
		readLines();
		parseSections();
	}
	
	//reads and decodes the contents of the file into vector lines
	public static void readLines() {
		lines = new Vector();
		sections = new Vector();
		keyNames = new Vector();
		keyValues = new Vector();
		try {
			String line = null;
			File file = new File(filePath);
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			} catch (Exception e) {}
			RailFenceCipher cypher = new RailFenceCipher();
			while(true) {
				line = in.readLine();
				if (line == null) break;
				line = cypher.zigzagDecode(line, "");
				lines.addElement(line.trim());
			}
			in.close();
			line = null;
			file = null;
		} catch (Exception e) {
			if (PMConf.debugEnabled) System.out.println(decode("")+e.getMessage());
		}
	}
	
	//creates the file, when it doesn't exist
	protected static boolean createFile() {
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(filePath));
			RailFenceCipher cypher = new RailFenceCipher();
			String key = new String("");
			key = cypher.zigzagEncode(decode("")+filePath+System.getProperty(decode("")), key);
			dos.writeBytes(key);
			dos.close();
			dos = null;
			return true;
		} catch (IOException e) {
			if (PMConf.debugEnabled) {
				String msg = decode("")+e.getMessage();
				System.out.println(msg);
			}
			return false;
		}
	}

	//parses sections and their key lines from vector lines
	protected static void parseSections() {
		String section = null;
		String line = null;
		int i = 0;
		while (true) {
			if (i < lines.size()) line = (String)lines.elementAt(i);
			else break;
			if (isSectionHeader(line)) section = line.substring(1,line.length()-1);
			else 
				if (isKeyLine(line)) parseEntry(section, line);
			i++;
		}
	}

	//Splits a key line into the key (left part) and value (right part)
	protected static boolean parseEntry(String section, String line) {
		int eqsign = line.indexOf("");
		String key = line.substring(0,eqsign);
		String value = line.substring(eqsign+1, line.length());
		//an empty key or value is ignored
		if (value.length() == 0 || key.length() == 0) return false;
		else return storeValue(section,key,value,false);
	}

	//set a value in a section. If the section doesn't exist, it is created at the end of vector lines. If the key doesn't exist, it is created. If the value exists already, it is replaced by the new value.
	public static boolean setValue(String section, String key, String value) {
		boolean ok = storeValue(section,key,value,true); //save in vectors and lines
		if (autoSave) save(); //rewrites the file only if autoSave was set when creating or opening the file
		return ok;
	}

	protected static boolean storeValue(String section, String key, String value, boolean writeToVector) {
		Vector v_keynames, v_keyvalues;
		int index;
		
		if (section == null || section.length() == 0) return false;
		if (key == null || key.length() == 0) return false;
		//If there is no section? Create a new section!
		if (!sections.contains(section)) {
			sections.addElement(section);
			keyNames.addElement(new Vector());
			keyValues.addElement(new Vector());
		}
		//Find out in which section to set the value
		index = sections.indexOf(section);
		//Now get the vectors for keys in this particular section
		v_keynames = (Vector)keyNames.elementAt(index);
		v_keyvalues = (Vector)keyValues.elementAt(index);
		
		//New key? Create it
		if (!v_keynames.contains(key)) {
			v_keynames.addElement(key);
			//the values vector holds each key's value at the key's index
			v_keyvalues.addElement(value);
		}
		//replace the value at the key's index with the new value
		v_keyvalues.setElementAt(value,v_keynames.indexOf(key));
		
		//Save in vectors first, or also lines?
		if (writeToVector) updateLine(section, key, value);//vectors and lines
		
		return true;
	}
	
	protected static boolean isSectionHeader(String str) {
		return (str.startsWith("") && str.endsWith(""));
	}
	
	//updates a line in the vector. If the key exists, it is replaced, otherwise, a new line is inserted at the end of its section.
	protected static void updateLine(String section, String key, String value) {
		int insertpos, si, ei;//insert_position, section_index, end_index
		si = sectionIndex(section);//taking index of section
		if (si == -1) {//sectionIndex returns -1, no section found
			appendLine(section);//line is added with section name (last line)
			si = lines.size()-1;
		}
		ei = sectionEnd(si);
		
		//searches for the key in the section lines
		insertpos = ei;
		insertpos = searchLine(key,si,insertpos);
		if (insertpos == -1)//key NOT found in section, then insert at ei
			lines.insertElementAt(key+""+value,ei);
		else //key found, then replace the line with new value
			lines.setElementAt(key+""+value,insertpos);
	}
	
	// finds the position of the line with key inside section
	protected static int findLineIndex(String section, String key) {
		int si, ei;
		//si = section_index, ei = end_index
		si = sectionIndex(section);//takes index of section
		ei = sectionEnd(si);
		return searchLine(key,si,ei);//searches for key from si to ei
	}
	
	//performs a linear search for the key in vector lines. (updateLine | findLineIndex)
	protected static int searchLine(String key, int start, int end) {
		int linepos=-1;
		for (int i = start; i < end; i++) {
			String line = (String)lines.elementAt(i);
			if (line.startsWith(key+"")) {//match
				linepos = i;
				break;//breaks for
			}
		}
		return linepos;
	}
	
	//Appends a line to the vector. i.e. adds a new section header
	protected static void appendLine(String sectionname) {
		lines.addElement(""+sectionname+"");
	}
	
	//Returns the index of the section. If not found, -1
	protected static int sectionIndex(String sectionname) {
		int result = -1, index = 0;
		sectionname = ""+sectionname+"";
		while (true) {
			if (index < lines.size()) {
				if (sectionname.equals(lines.elementAt(index))) {
					result = index;
					break;
				}
			} else  break;//index >= lines.size()
			index++;//not found yet, index++
		}
		return result;
	}
	
	//Finds where the section ends: the line after its last key line, stopping at the next section header
	protected static int sectionEnd(int si) {
		int ei = si+1;
		if (si >= lines.size()) return lines.size();
		for (int i = si+1; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			if (isKeyLine(line)) ei = i+1;
			if (isSectionHeader(line)) break;
		}
		return ei;
	}
	
	protected static boolean isKeyLine(String line) {
		if (line.indexOf("") != -1)
			if (!line.startsWith("")) return true;
		return false;
	}
	
	//returns the contents of the configuration file
	public static Vector getLines() {
		//Return a cloned vector to make sure the original vector is not modified
		return (Vector)lines.clone();
	}
	
	//returns the key names of a section as array
	public static String[] getKeys(String section) {
		int index = sections.indexOf(section);
		if (index != -1) {
			Vector v_keynames = (Vector)keyNames.elementAt(index);
			String[] keys = new String[v_keynames.size()];
			v_keynames.copyInto(keys);
			return keys;
		} else return new String[0];
	}
	
	//returns the key names of a section as vector
	public static Vector getKeyList(String section) {
		Vector result = new Vector();
		int index = sections.indexOf(section);
		if (index != -1) return (Vector)keyNames.elementAt(index);
		else return result;
	}
	
	//returns a list (String[]) of sections in the file
	public static String[] getSections() {
		String[] sectionlist = new String[sections.size()];
		sections.copyInto(sectionlist);
		return sectionlist;
	}
	
	//returns the string value for a key in a section, or an empty string
	public static String getValue(String section, String key) {
		String value;
		int index = sections.indexOf(section), index2;
		if (index == -1) return "";// section not found
		
		Vector v_keynames = (Vector)keyNames.elementAt(index);
		Vector v_keyvalues = (Vector)keyValues.elementAt(index);
		index2 = v_keynames.indexOf(key);
		if (index2 != -1) value = (String)v_keyvalues.elementAt(index2);
		else value = "";
		return value;
	}

	//deletes the key and updates the line vector
	public static void removeValue(String sectionname, String key) {
		int index = sections.indexOf(sectionname);
		if (index == -1) return; //section not found
		Vector v_keyvalues = (Vector)keyValues.elementAt(index);
		Vector v_keynames = (Vector)keyNames.elementAt(index);
		
		// Find out if the key exists in this section
		int index2 = v_keynames.indexOf(key);
		if (index2 == -1) return; //key not found
		
		//Remove the value and key so that it won't be saved
		v_keyvalues.removeElementAt(index2);
		v_keynames.removeElementAt(index2);
		//Next, remove the line from the line vector
		index2 = findLineIndex(sectionname,key);
		if (index2 != -1) lines.removeElementAt(index2);//found and removed
		
		//drop the section once it has no keys left
		if (v_keynames.size() == 0) removeSection(sectionname);
		// save the file if autoSave is set to true
		if (autoSave) save();
	}

	//removes all lines between section and endsection as well as the section itself from vector lines
	public static void removeSection(String sectionname) {
		int si = sections.indexOf(sectionname);
		if (si == -1) return;//section not found
		keyValues.removeElementAt(si);
		keyNames.removeElementAt(si);
		sections.removeElementAt(si);
		si = sectionIndex(sectionname);
		// si = begin_section_index
		int ei = sectionEnd(si);
		// ei = end_section_index
		for (int i = si; i < ei; i++) lines.removeElementAt(si);
		// save the file if autoSave is set to true
		if (autoSave) save();
	}
	
	//Saves the encoded configuration file contents to disk through a temporary file
	public static void save() {
		File newfile = null;
		try {
			newfile = new File(filePath+decode(""));
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newfile))); 
			for (int i = 0;i<lines.size();i++) {
				RailFenceCipher cypher = new RailFenceCipher();
				String key = new String("");
				String configLines = cypher.zigzagEncode((String)lines.elementAt(i), key);
				String s = new StringBuffer(configLines).append(System.getProperty(decode(""))).toString();
				dos.writeBytes(s);
				dos.flush();
			}
			dos.close();
		} catch (IOException e) {
			if (PMConf.debugEnabled) System.out.println(decode("")+e.getMessage());
			return;
		}
		//replace the old file with the new one
		File fn = new File(filePath);
		boolean del = fn.exists();
		if (del) fn.delete();
		//and then rename the file
		newfile.renameTo(new File(filePath));
	}

	//Make sure the contents are saved before this object is destroyed
	protected void finalize() {
		save();
	}

	//decodes an obfuscated string literal
	private static String decode(String _key) {
		if (_key.length() == 0) return _key;
		char[] _data = _key.toCharArray(); int _dataLen = _data.length;
		int i = 0;
		do {
			switch (i%5) {
			 case (0): {_data[i]^=109; break;}
			 case (1): {_data[i]^=104; break;}
			 case (2): {_data[i]^=76; break;}
			 case (3): {_data[i]^=78; break;}
			 default: {_data[i]^=73; break;}
			}
			i++;
		} while (i<_dataLen);
		return new String(_data);
	}

}
