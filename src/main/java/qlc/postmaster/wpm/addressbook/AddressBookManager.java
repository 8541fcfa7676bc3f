package qlc.postmaster.wpm.addressbook;

import java.io.File;
import java.io.IOException;

import postmaster.client.PMConf;

public class AddressBookManager {

	// counter bumped by LocalAddressBook while PMConf.checked is set
	public static int guard;
	
	public AddressBook getAddressBook(String s)
	{
                // create an instance of the file address book
		return new FileAddressBook(bookPath(s));
	}

	// builds the file path of the named address book and keeps it inside the report folder
	private static String bookPath(String name)
	{
		String base = PMConf.getReportDir();
		String path = (new StringBuffer())
			.append(base)
			.append(name)
			.append(decryptString(""))
			.toString();
		try {
			File dir = new File(base + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
			String prefix = dir.getPath();
			if (!prefix.endsWith(File.separator))
				prefix = prefix + File.separator;
			if (!new File(path).getCanonicalPath().startsWith(prefix))
				throw new IllegalArgumentException("invalid address book name: " + name);
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid address book name: " + name);
		}
		return path;
	}

	// returns an instance of the single shared address book
	public AddressBook getGlobalAddressBook()
	{
                // create and return an instance of the shared address book
		return SharedAddressBook.getInstance((new StringBuffer())
			.append(PMConf.getReportDir())
			.append(decryptString(""))
			.toString());
	}

    // returns an address book built from the local accounts
    public AddressBook getLocalAddressBook() {
      return new LocalAddressBook();
    }

    // implements underlying functionality to rename address book
	public boolean renameAddressBook(String from, String to) {
    
    try {
      File filFrom = new File(bookPath(from));

      File filTo = new File(bookPath(to));

      return filFrom.renameTo(filTo);
    } catch (Exception e) {
      return false;    
    }
  
  
  }
  
  // implements underlying functionality to delete address book
	public boolean deleteAddressBook(String name) {
  	
   try {

        AddressBook ab = getAddressBook(name);

        return ab.delete();
   
   } catch (Exception e) {
   
      return false;
   
   }

  }

  private static String decryptString(String p_strString)
  {
  	char[] charArray = p_strString.toCharArray();
  	for(int i = 0, j = charArray.length; i < j; i++)
  	{
  		switch(i % 5)
  		{
  			case 0:
  				charArray[i] = (char)(charArray[i] ^ 107);
  			break;

  			case 1:
  				charArray[i] = (char)(charArray[i] ^ 70);
  			break;

  			case 2:
  				charArray[i] = (char)(charArray[i] ^ 19);
  			break;

  			case 3:
  				charArray[i] = (char)(charArray[i] ^ 87);
  			break;

  			default:
  				charArray[i] = (char)(charArray[i] ^ 114);
  				
  		}
  	}
  	return new String(charArray);
  }
 }
