/*
 * Keeps name-to-address entries in a java.util.Properties table that is read from a file when the
 * object is built. Add, remove and append change only that table, and save() writes the whole
 * table back to the same path. appendAddress merges address tokens into a sorted, duplicate-free
 * set. getNames returns the names in case-insensitive order using FileNameComparator.
 */
package qlc.postmaster.wpm.addressbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import postmaster.client.PMConf;

public class FileAddressBook implements AddressBook
{
	/**
	 * Set once by the constructor; load, save and delete all use this path.
	 */
	protected String filePath;
	/**
	 * In-memory table with names as keys and addresses as values, which is what getAddress reads.
	 */
	protected Properties properties;

	// loads the address book from the given properties file
        public FileAddressBook(String filePath)
	{
		this.filePath = filePath;
		properties = new Properties();
		// Loading in the constructor means a new instance already holds the file's entries.
		load();
	}

        // loads the entries from the properties file, if it exists
	private void load()
	{
		File fil = new File(filePath);
		try
                {
			// A missing file is not an error: the book starts empty, and the first save creates
			// the file.
			if(fil.exists())
			{
				FileInputStream fileinputstream = new FileInputStream(fil);
				properties.load(fileinputstream);
				fileinputstream.close();
			}
		}
		catch(FileNotFoundException filenotfoundexception)
		{
			// Read failures are swallowed and reported only when debugging is on, so the book
			// keeps whatever entries were read before the failure.
			if(PMConf.debugEnabled)
				System.out.println(decryptString(""));
		}
		catch(IOException ioexception)
                {
			if(PMConf.debugEnabled)
				System.out.println(decryptString(""));
		}
	}

	public void save() {
	
	  File fil = new File(filePath);
		
    try {
      // FileOutputStream truncates an existing file, so store rewrites every entry, and names
      // removed in memory disappear from the file.
      FileOutputStream fileoutputstream = new FileOutputStream(fil);
      properties.store(fileoutputstream, decryptString(""));
      fileoutputstream.close();
    }
    catch (FileNotFoundException filenotfoundexception) {
      // Write failures are swallowed, so a caller of save cannot tell that the file was not
      // written.
      if (PMConf.debugEnabled) System.out.println((new StringBuffer()
        		.append(decryptString("")))
        		.toString());
    }
    catch (IOException ioexception) {    
      if (PMConf.debugEnabled) System.out.println((new StringBuffer()
        .append(decryptString("")))
        .toString());
    }

	}

	public void addAddress(String s, String s1) {
	
	  // setProperty replaces any existing value for the same name.
	  properties.setProperty(s, s1);
	
	}

	public void removeAddress(String s) {
	
	  // Removing a name that is not present leaves the table unchanged.
	  properties.remove(s);
	
	}

	public boolean containsName(String s) {
	
	  return properties.containsKey(s);
	
	}

        // merges the given addresses into the stored ones, sorted and without duplicates
        public boolean appendAddress(String email, String value) {
    	
          int guard = AddressBookManager.guard;	  	
          // A TreeSet both sorts the tokens and drops duplicates; because tokens are trimmed
          // first, " a@x" and "a@x" count as one, but the comparison is case-sensitive.
          SortedSet set = new TreeSet();
          StringTokenizer stringtokenizer =
            new StringTokenizer(value, decryptString(""));
          if (guard != 0) {
            PMConf.checked = !PMConf.checked;
          }
          while(stringtokenizer.hasMoreTokens()) {      
            
            	set.add(stringtokenizer.nextToken().trim());
            
          	
          }
          
    	  // The name must already have an entry: otherwise getProperty returns null and the
    	  // StringTokenizer constructor throws NullPointerException.
    	  String s3 = properties.getProperty(email);  	
    	  StringTokenizer stringtokenizer1 =
    		  new StringTokenizer(s3, decryptString(""));
    
          while(stringtokenizer1.hasMoreTokens()) {
            set.add(stringtokenizer1.nextToken().trim());
          }
          StringBuffer stringbuffer = new StringBuffer();           
          for(Iterator iterator = set.iterator(); iterator.hasNext();) {
    
            String s4 = (String)iterator.next();
            stringbuffer.append((new StringBuffer())
            	.append(s4)
            	.append(decryptString("")).toString());
          
          }
    
    stringbuffer.delete(stringbuffer.length() - 2, stringbuffer.length());
    properties.setProperty(email, stringbuffer.toString());
          
          // Always returns true; failures surface as exceptions rather than as false.
          return true;
        
        }

        public boolean isSameAddress(String email, String address)
		{
		   	try
                   {
   				// Compares the whole stored string, ignoring case, so an entry built by
   				// appendAddress matches only its exact joined text.
   				if(!properties.getProperty(email).equalsIgnoreCase(address)) {
   					return false;
          		}			
   			}
   			catch(Exception exception)
                {
			  // An absent name makes getProperty return null and the call throw, which is reported
			  // as false.
			  return false;
   			}
		return true;
	    }

	public Enumeration getNames()
	{
      	Vector vector = new Vector();
		// Copies the keys into a Vector so that sorting does not touch the table.
		for(Enumeration e = properties.propertyNames();
				e.hasMoreElements();)
		{
			String s = (String)e.nextElement();
			vector.add(s);
    	}
		
		// Case-insensitive order, so "alice" comes before "Bob".
		Collections.sort(vector, new FileNameComparator(this));
		
		// The enumeration runs over a new Vector, so later edits to the book do not change it.
		return vector.elements();
    }

	public String getAddress(String s)
	{
		// Returns null for an unknown name.
		return properties.getProperty(s);
	}

	public boolean delete() {
	
	  // Deletes only the file; the in-memory entries remain, and a later save recreates the file.
	  File f = new File(filePath);
	  
	  return f.delete();     
	}

	/**
	 * XORs each character with a key that repeats every five positions, so applying it twice
	 * returns the input.
	 */
	private static String decryptString(String p_strString) {
    	
      char[] charArray = p_strString.toCharArray();      
      for(int i = 0, j = charArray.length; i < j; i++)      
      {  
    		switch(i % 5) {      
    			case 0: charArray[i] = (char)(charArray[i] ^ 52);
    			break;
    			case 1: charArray[i] = (char)(charArray[i] ^ 95);
    			break;
    			case 2: charArray[i] = (char)(charArray[i] ^ 120);
    			break;
    			case 3: charArray[i] = (char)(charArray[i] ^ 53);
    			break;
    
    			default: charArray[i] = (char)(charArray[i] ^ 119);
    		
        }
      }
      return new String(charArray);
   
    }

}
