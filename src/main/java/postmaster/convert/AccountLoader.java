/*
 * Builds a map from account name to SMTP address by reading every property file that PropertyFiles
 * lists under a path assembled from decoded parts. Each file's settings are looked up with decoded
 * key names and added only if they pass a completeness check. The loop and the map share one try
 * block, so whatever was gathered before a failure is still returned.
 */
package postmaster.convert;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class AccountLoader {

	public static void main(String args[]) {
		try {
			new AccountLoader().loadAccounts();
		} catch (Exception e) {
			if (INIConverter.mode!=0);
		}
		
	}

	public HashMap loadAccounts() throws Exception {
		String sep = File.separator;
		PropertyFiles pfiles = new PropertyFiles();
		String rpath = decode("")+sep+decode("")+sep+decode("");
		HashMap accountsMap = new HashMap();
		Vector files = pfiles.listFiles(rpath);
		int size = files.size();
		try { // an exception stops loading the remaining files
			for (int i=0; i<size; i++) {
				Properties props = pfiles.loadFile((String)files.get(i));
				String name = "", smtpaddr = "", username = "", popaddr = "";
				decode("");
				String global = props.getProperty(decode("")); 
				if (global != null) name = props.getProperty(decode(""));
				global = props.getProperty(decode("")); 
				if (global != null) smtpaddr = props.getProperty(decode(""));
				global = props.getProperty(decode("")); 
				if (global != null) username = props.getProperty(decode(""));
				global = props.getProperty(decode("")); 
				if (global != null) props.getProperty(decode(""));
				global = props.getProperty(decode("")); 
				if (global != null) props.getProperty(decode(""));
				global = props.getProperty(decode("")); 
				if (global != null) popaddr = props.getProperty(decode(""));
				global = props.getProperty(decode("")); 
				if (global != null) props.getProperty(decode(""));
				// An account counts only when its name, SMTP address and username are not blank
				// and its POP address contains the decoded marker; a later file with the same name
				// replaces the earlier entry.
				if ((name.trim().length() != 0) && (smtpaddr.trim().length() != 0) && 
						(username.trim().length() != 0) && popaddr.indexOf(decode("")) != -1)
					accountsMap.put(name, smtpaddr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accountsMap;
	}

	//decodes an obfuscated string literal
	private static String decode(String _key) {
		// Returning early keeps the do-while from indexing an empty array.
		if (_key.length() == 0) return _key;
		char[] _data = _key.toCharArray(); int _dataLen = _data.length;
		int i = 0;
		do {
			// The position modulo 5 picks the XOR key, so index 7 uses case 2; XORing twice
			// restores the input.
			switch (i%5) {
			 case (0): {_data[i]^=26; break;}
			 case (1): {_data[i]^=46; break;}
			 case (2): {_data[i]^=35; break;}
			 case (3): {_data[i]^=9; break;}
			 default: {_data[i]^=51; break;}
			}
			i++;
		} while (i<_dataLen);
		return new String(_data);
	}

}
