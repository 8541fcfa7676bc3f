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
 *
 * <p>INI File stuff.</p>
 * <p>It is used for configuration files programs</p>
 * <p>The file consists of section headers and key/value entries, every line is stored encoded</p>
 */
public class ConfigFile2
{
      
    protected static Vector lines;
    protected static Vector entryValues;
    protected static Vector entryKeys;
    protected static Vector sections;
    
    protected static String fileName;
    
    /**
    * Stores if entries added should be written to disk automaticly
    */
    protected static boolean autoSave = false;
    

    public ConfigFile2(String fName)
    {
        this(fName, false);
    }
    
    /**
     * <p>Opens inifile and reads in all key, entry pairs</p>
     * @param fName the file name
     * @param autoWrite automatically save after every Action
     */
    public ConfigFile2(String fName, boolean autoWrite)
    {
        this.autoSave = autoWrite;
        this.fileName = fName;
        
        // Create new config file if not exists
        if (! (new File(fileName)).exists())
        {
            if(!createFile())
                return;
        } 
      
        // parse the file to collections
        load();
        parseLines();        
    }
    /**
     * open another Konfiguration File from now on
     */
    public static void open(String fName, boolean autoWrite)
    {
        autoSave = autoWrite;
        fileName = fName;
        
        // Create new config file if not exists
        if (! (new File(fileName)).exists())
	  {
            if(!createFile())
                return;
        } 
      
        // parse the file to collections
        load();
        parseLines();        
    }
    
    
    
    /**
     * Loads and decodes all lines of the file
     */
    public static void load()
    {
    	lines = new Vector();
        sections = new Vector();
        entryKeys = new Vector();
        entryValues = new Vector();
        
        try
        {
            BufferedReader reader = null;
            File inputFile = new File(fileName);
            try
            {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
            }
            catch (Exception failed)
            {
            }
            
            // Go thru all rows in the file
    	    String lString = "";
    	    RailFenceCipher rfc = new RailFenceCipher();
    	    String key = new String();
    
            while (true)
            {
            	lString = reader.readLine();
            	if (lString == null)
                {
                    break;
                }
                else
                {
                    String n = rfc.zigzagDecode(lString, key);
                    lines.addElement(n.trim());
                }
            }
            // Close the file
            reader.close();
            inputFile = null;
        }
        catch (Exception e)
        {
            if (PMConf.debugEnabled)
            {
                System.out.println(xorString("") + e.getMessage());
            }
        }
    }
    
    /**
     * Creates the file if none exists
     */
    protected static boolean createFile()
    {
        try
        {
            DataOutputStream fileOutput = new DataOutputStream(new FileOutputStream(fileName));
            RailFenceCipher rfc = new RailFenceCipher();
    	    String key = new String("");
    
            String n = rfc.zigzagEncode(xorString("") + fileName + System.getProperty(xorString("")), key);
            fileOutput.writeBytes(n);
            fileOutput.close();
        }
        catch (IOException e)
        {
            if (PMConf.debugEnabled)
            {
                System.out.println(xorString("") + e.getMessage());
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Splits the lines into sections entries pairs
     */
    protected static void parseLines()
    {
		String line = null;
        String section = null;
        boolean sectionFound = false;
        
        // Iterate through all rows in the file
        for (int i = 0; i < lines.size(); ++i)
        {
            line = (String)lines.elementAt(i);
            sectionFound = isSectionHeader(line);
            if (sectionFound)
            {
                section = line.substring(1, line.length() - 1);
                continue;
            }

            // Entry line
            if (isEntryLine(line))
            {
                parseEntry(section, line);
            }
        }
    }

    /**
     * Parses one entry row
     */
    protected static boolean parseEntry(String section, String line)
    {
        int pos = line.indexOf("");
        String key = line.substring(0, pos);
        String value = line.substring(pos + 1, line.length());
        
        if (value.length() == 0 || key.length() == 0)
        {
            return false;
        }
        
        return storeEntry(section, key, value, false);
    }

    /**
     * Puts the key value pair into the file with specified name at specified section
     */
    public static boolean putEntry(String section, String key, String value)
    {
        boolean success = storeEntry(section, key, value, true);
        
      /**
       * Write to disk if specified
       */
        if (autoSave)
        {
            save();
        }
        return success;
    }
    
    
    /**
     * Stores the key value pair in the section collections
     */
    protected static boolean storeEntry(String section, String key, String value, boolean append)
    {
        if (section == null || section.length() == 0)
        {
            return false;
        }
        if (key == null || key.length() == 0)
        {
            return false;
        }
        
        // Add new entries to the vectors
        if (!(sections.contains(section)))
        {
            sections.addElement(section);
            entryKeys.addElement(new Vector());
            entryValues.addElement(new Vector());
        }
        // Get index from the vectors
        int idx = sections.indexOf(section);
        Vector iniKeys = (Vector) entryKeys.elementAt(idx);
        Vector iniValues = (Vector) entryValues.elementAt(idx);
        
        // Create a new entry if not found
        if (!iniKeys.contains(key))
        {
            iniKeys.addElement(key);
            iniValues.addElement(value);
        }
        
        // Store the new value to the vectors
        iniValues.setElementAt(value, iniKeys.indexOf(key));
        
        // Append changes to the file if specified
        if (append)
        {
            updateLine(section, key, value);
        }
        return true;
    }
    
    
    /**
     * Is the line a section header?
     */
    protected static boolean isSectionHeader(String line)
    {
        return line.startsWith("") && line.endsWith("");
    }
    
    /**
     * Updates the file, and changes the changed Entry
     */
    protected static void updateLine(String section, String key, String value)
    {
		// Get the section line, add it if missing
        int sectionLine = findSectionIndex(section);
        if (sectionLine == -1)
        {
            appendLine(section);
            
            // Get index of the section line
            sectionLine = lines.size() - 1;
        }
        
        // Search section end
        int sEnd = sectionEnd(sectionLine);
        
        // Search for key line
        int kl = 0;
        kl = indexOfPrefix(key, sectionLine, sEnd);
        
        // Insert new entry if no line found
        if (kl == -1)
        {
            lines.insertElementAt(key + "" + value, sEnd);
            return;
        }
        
        // Change existing line
        lines.setElementAt(key + "" + value, kl);
    }
    
  
    /**
     * Searches for an Entry
     *
     */
    protected static int findLine(String section, String key)
    {
        int sectionLine = findSectionIndex(section);
        int sectionEnd = sectionEnd(sectionLine);

        return indexOfPrefix(key, sectionLine, sectionEnd);
    }

    /**
     * returns the Vector.indexOf an Key
     *
     * @return int vectorIndex, if -1 no found
     */
    protected static int indexOfPrefix(String prefix, int startLine, int endLine)
    {
        boolean found = false;
        int lineIdx = startLine;

        // Search through the section for the key
        while (lineIdx < endLine)
        {
            found = ((String)lines.elementAt(lineIdx)).startsWith(prefix + "")
                ? true : false;
            
            if (found)
            {
                return lineIdx;
            }
            ++lineIdx;
        }
        
        return -1;
    }
    
    /**
     * Appends a section header line
     */
    protected static void appendLine(String section)
    {
        lines.addElement(("") + section + (""));
    }
    
    /**
     * Get index of the section specified
     */
    protected static int findSectionIndex(String section)
    {
    	int i = 0;
        String head = "" + section + ("");
        
        // Search for the specified section head
        i = 0;
        boolean matched = false;
        while (true)
        {
            if (i < lines.size())
            {
                matched = head.equals(lines.elementAt(i));
            }
            else
            {
                return -1;
            }
            if(matched)break;
            ++i;
        }
        return i;
    }
    
    /**
     * Search for the section end
     */
    protected static int sectionEnd(int startLineOfSection)
    {
    	// Past the last line there is nothing to search
        if (startLineOfSection >= lines.size())
        {
            return lines.size();
        }
        
        int pos = startLineOfSection + 1;
        
        // Walk trough the section and search for the end
        boolean isEntryLine = false;
        for (int i = startLineOfSection + 1; i < lines.size(); i++)
        {
            isEntryLine = isEntryLine((String)lines.elementAt(i));
            if (isEntryLine)
            {
                pos = i + 1;
            }
            
            // On next section return the position after the last entry line
            if (isSectionHeader((String)lines.elementAt(i)))
            {
                return pos;
            }
        }
        return pos;
    }
    
    /**
     * Is it a key/value entry line?
     */
    protected static boolean isEntryLine(String line)
    {
        if ( line.indexOf("") != -1 && !line.startsWith(""))
 
      {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a copy of all parsed lines
     */
    public static Vector getLines()
    {
        return (Vector)lines.clone();
    }
    
    /**
     * Reads sections
     */
    public static String[]  getSections()
    {
        String[] s = new String[sections.size()];
        sections.copyInto(s);
		
        return s;
    }
    
    
    /**
     * <p>Returns a String Array with all of the keys in this section</p>
     * @return String[]
     */
    public static String[]  getKeys(String section)
    {
        int sIdx = sections.indexOf(section);
        if (sIdx != -1)
        {
            Vector keyVector = (Vector)entryKeys.elementAt(sIdx);
            String[] s = new String[keyVector.size()];
            keyVector.copyInto(s);
			
            return s;
        }
        return new String[0];
    }
    
    public static Vector getKeyVector(String section)
    {
    	Vector keyVector = new Vector();
        int sIdx = sections.indexOf(section);
        if (sIdx != -1)
        {
            keyVector = (Vector)entryKeys.elementAt(sIdx);
        }
        return keyVector;
    }
    
    /**
     * Get a key value from the .INI file
     */
    public static String getValue(String section, String key)
    {
        int sIdx = sections.indexOf(section);
        if (sIdx == -1)
        {
            return "";
        }
        Vector valuesVector = (Vector) entryValues.elementAt(sIdx);
        Vector keyVector = (Vector) entryKeys.elementAt(sIdx);
        int kIdx = keyVector.indexOf(key);
        if (kIdx != -1)
        {
            return (String) valuesVector.elementAt(kIdx);
        }
        return "";
    }
    
    
    /**
     * Remove an entry from the inifile
     */
    public static void removeEntry(String section, String key)
    {
    	int sectionIndex = sections.indexOf(section);
        if (sectionIndex == -1)
        {
            return;
        }
        
        int keyIndex;

        Vector values = (Vector) entryValues.elementAt(sectionIndex);
        Vector keys = (Vector) entryKeys.elementAt(sectionIndex);
        if ((keyIndex = keys.indexOf(key)) != -1)
        {
            values.removeElementAt(keyIndex);
            keys.removeElementAt(keyIndex);
    
          // Remove it from the Ini-File, too
        	int rb = findLine(section, key);
        	if (rb != -1)
        	{
                lines.removeElementAt(rb);
        	}
        	
            if (keys.size() == 0)
            {
                removeSection(section);
            }

        	if (autoSave)
        	{
                save();
            }
        }
    }
    
    
    /**
     * Removes the specified section from the ini
     */
    public static void removeSection(String section)
    {
    	int si = 0;
        int songIndex = sections.indexOf(section);
        if (songIndex != -1)
        {
          entryValues.removeElementAt(songIndex);
      
          entryKeys.removeElementAt(songIndex);
      
          sections.removeElementAt(songIndex);
      
        	si = findSectionIndex(section);

            int ei = sectionEnd(si);

            // Remove the header and all lines up to the section end
            int rb = si;
            while (rb < ei)
            {
                lines.removeElementAt(si);
                ++rb;
            }
    	    if (autoSave)
    	    {
    	        save();
    	    }
        }
    }
    
    
    /**
     * <p>Writes all lines into the file, again.</p>
     * <p>Uses a temporary file that replaces the original afterwards</p>
     */
    public static void save()
    {
        File outputFile = null;

        try
        {
            outputFile = new File(fileName + xorString(""));
            
    	    DataOutputStream fileOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
            for (int i = 0; i < lines.size(); ++i)
            {
                RailFenceCipher rfc = new RailFenceCipher();
    		    String key = new String("");
    
                    	String n = rfc.zigzagEncode((String)lines.elementAt(i), key);
                    	fileOutput.writeBytes(n + System.getProperty(xorString("")));
                fileOutput.flush();
            }
            fileOutput.close();
        }
        catch (IOException e)
        {
            if (PMConf.debugEnabled)
            {
                System.out.println(xorString("") + e.getMessage());
            }
            return;
        }
        
        File oldFile = new File(fileName);
        if (oldFile.exists())
        {
            oldFile.delete();
        }
        
        outputFile.renameTo(new File(fileName));
    }
    
    
    /**
     * Writes the lines to disk
     */
    protected void finalize()
    {
	this.save();
    }

	private static String xorString(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (((int) chars[i]) ^ ((i % 5 == 0) ? 114
					: ((i % 5 == 1) ? 103 : ((i % 5 == 2) ? 107 : ((i % 5 == 3) ? 59 : 91)))));
		return new String(chars);
	}
}
