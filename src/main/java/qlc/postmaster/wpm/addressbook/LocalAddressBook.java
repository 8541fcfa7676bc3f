package qlc.postmaster.wpm.addressbook;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;

/**
 *  Instance of an address book based on the locally held accounts.
 */
public class LocalAddressBook implements AddressBook {

  /** Object reference to the postmaster settings service */
  private PostmasterSettings service;
  
  /** Object reference to the locally held email account information */
  private MailStore records;
  
  /** Vector of names used in this address book - updated as it builds */
  Vector names;
  
  /** Hashtable mapping the names of this address book to their addresses */
  private Hashtable entries;
  
  /** Reads from the local store and builds the address book */
  public LocalAddressBook() {
  	
    int guard = AddressBookManager.guard;    		
    
    entries = new Hashtable();
    
    // store the record and global service objects
    records = (MailStore) PostMasterBootstrap.getRegistered(decryptString(""));  
    
    service = (PostmasterSettings) PostMasterBootstrap.getRegistered(decryptString(""));
    
    names = new Vector();
    
    load();
    
        if (PMConf.checked)
        {
              guard++;
              AddressBookManager.guard = guard;
        }
    	
    
  }

        /** Iterates through local store adding to appropriate address book positions */
	private void load()
	{
          
          Vector vector = records.getAccounts(); 
                  
          for(int j = 0; j < vector.size(); j++) {    
          
            String accountID = ((Account) vector.get(j)).getAddress();
            String localName = ((Account) vector.get(j)).getName();      
            entries.put(accountID, service.normaliseAddress(localName));
            names.add(accountID);
		  
          }
		
	}

	public void save()
	{
	}

	public void addAddress(String localname, String s1)
	{
		entries.put(localname, s1);
		return;
	}

	// not supported by this address book
	public boolean appendAddress(String s, String s1)
	{
		return false;
	}

	public boolean containsName(String s)
	{
		return false;
	}

	public boolean isSameAddress(String s, String s1)
	{
		return false;
	}
        
	public void removeAddress(String s)
	{
		entries.remove(s);
		return;
	}

	public Enumeration getNames()
	{
		Collections.sort(names, new LocalNameComparator(this));
		return names.elements();
	}

	public String getAddress(String aliasName)
	{
		return (String)entries.get(aliasName);
	}
	
	public boolean delete() {
 		throw new RuntimeException();
	}

	private static String decryptString(String p_strString)
	{
		char[] charArray = p_strString.toCharArray();
		for(int loop = 0, length = charArray.length; loop < length; loop++)
		{
			switch(loop % 5)
			{
				case 0:
					charArray[loop] = (char)
						(charArray[loop] ^ 91);break;
				case 1:
					charArray[loop] = (char)
						(charArray[loop] ^ 26);break;
				case 2:
					charArray[loop] = (char)
						(charArray[loop] ^ 54);break;
				case 3:
					charArray[loop] = (char)
						(charArray[loop] ^ 1) ;break;
				default:
					charArray[loop] = (char)
					(charArray[loop] ^ 68);break;
			}
        }
		return new String(charArray);
        }
}
