/*
 * Provides one process-wide address book that passes each operation to a FileAddressBook. As an
 * Observable, it sends observers a table of address to name when it is created and after every
 * save. getInstance creates the book on its first call and returns that same object afterwards.
 * Edits reach observers only at the next save.
 */
package qlc.postmaster.wpm.addressbook;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import qlc.qsm.QSMRuntime;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;

/**
 * Shared address book kept in a file; its observers, such as the
 * LDAP listener, receive a table of address to name on creation
 * and after every save.
 */
public class SharedAddressBook extends Observable implements AddressBook {
	
  // specifies the delegate file address book
	private AddressBook delegate = null;
	/**
	 * Set by the first getInstance call and never reset.
	 */
	private static SharedAddressBook instance = null;

	/** creates the file delegate and registers the LDAP listener as observer */
	private SharedAddressBook(String filePath) {
	  delegate = new FileAddressBook(filePath);
	  LDAPCore ldap = (LDAPCore) ((ServiceManager) QSMRuntime.getManager(
      decryptString(""))).getService(ServiceManager.LDAP);
	  addObserver((Observer)LDAPCore.getListener(decryptString("")));
	  // Observable delivers nothing unless setChanged is called before notifyObservers.
	  setChanged();
	  notifyObservers(getUserHash());
	} 

	public void save() {
		// Writes first and then notifies, so observers receive the table that was just saved.
		delegate.save();
		setChanged();
		notifyObservers(getUserHash());
	}

	public void addAddress(String s1, String s2) {
		delegate.addAddress(s1, s2);
	}

	public boolean appendAddress(String s1, String s2) {
		return delegate.appendAddress(s1, s2);
	}

	public boolean containsName(String s1) {
		return delegate.containsName(s1);
	}

	public boolean isSameAddress(String s1, String s2) {
		return delegate.isSameAddress(s1, s2);
	}

	public void removeAddress(String s) {
		delegate.removeAddress(s);
	}

	public Enumeration getNames() {
		return delegate.getNames();
	}

	public String getAddress(String s) {
		return delegate.getAddress(s);
	}
	
	/**
	 * The path is used only on the first call; later calls return the existing book whatever path
	 * they pass.
	 */
	public static SharedAddressBook getInstance(String filePath) {
	  if (instance == null) {
      instance = new SharedAddressBook(filePath);
    }
    
	  return instance;
  }
  
  /**
   * The shared book cannot be deleted; every call throws.
   */
  public boolean delete() {
		throw new RuntimeException();
	}

	private Hashtable getUserHash() {
    
		Hashtable hashtable = new Hashtable();
		
		String name;
    
		for(Enumeration enumeration = delegate.getNames(); enumeration.hasMoreElements();) {
			name = (String)enumeration.nextElement();
			// Keys are addresses and values are names. If two names share one address, the name
			// later in sorted order wins; with "ann" and "Bob" both at x@y, the table maps x@y to
			// "Bob".
			hashtable.put(getAddress(name), name);
    	}
	
		return hashtable;
  }
  
  /**
   * Same five-position XOR scheme as the other address books, with its own key values.
   */
  private static String decryptString(String p_strString)
  {
    char[] charArray = p_strString.toCharArray();
    for(int loop = 0, length = charArray.length; loop < length; loop++)
    {
      switch(loop % 5)
      {
        case 0: charArray[loop] = (char)(charArray[loop] ^ 17);
        break;
        case 1: charArray[loop] = (char)(charArray[loop] ^ 18);
        break;
        case 2: charArray[loop] = (char)(charArray[loop] ^ 67);
        break;
        case 3: charArray[loop] = (char)(charArray[loop] ^ 2);
        break;
        default: charArray[loop] = (char)(charArray[loop] ^ 21);
      }
    }
    return new String(charArray);
  }
}
