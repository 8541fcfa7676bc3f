/*
 * Rewrites the addresses of a mail header using postmaster accounts and domain settings.
 * recpHeader walks a list of EmailAddress entries, looks each one up in the MailStore and appends
 * a rewritten form chosen by the entry's domain. Then, depending on the lowercased header name, it
 * returns that joined text or, through isPOPRewrite and makeFromHeader, a form built from the
 * first entry alone. The store, the domain settings and the edition are static and read once at
 * class load, so all instances share them.
 */
package qlc.postmaster.util;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.delivery.MailInitializer;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;

/**
 * HeaderRewriter class rewrites address headers using the
 * postmaster accounts and domain settings.
 */


public class HeaderRewriter {

	/** rewrite type */
	private String rewriteType = decode("");
	
	/**
	 * Fetched from the PostMasterBootstrap registry once, when the class initializes, and not
	 * looked up again.
	 */
	private static MailStore accounts = (MailStore)PostMasterBootstrap.getRegistered(decode(""));
	
	/** domainSettings */
	private static PostmasterSettings domainSettings = (PostmasterSettings)PostMasterBootstrap.getRegistered(decode(""));
	private static String edition = QSMConf.getPMEdition();
	
	public HeaderRewriter() {		
	}		
  
	public String getRewriteType(){
		return this.rewriteType;
	}
	
	/**
	 * Picks one of two decoded values by a case-insensitive match against one name; any other
	 * input gets the second value.
	 */
	public void setRewriteType(String type){
		if (type.equalsIgnoreCase(decode(""))){
			this.rewriteType = decode("");    
		}else{
			this.rewriteType = decode("");    
		}
	}
	
	/**
	 * Each entry's parts are trimmed, so they must be non-null; the header name only decides which
	 * built form is returned.
	 */
	public String recpHeader(String header, ArrayList list, boolean isaddrbook) {
		String returnVal = header.toLowerCase();
		EmailAddress eadObj = new EmailAddress();
		StringBuffer buffer = new StringBuffer();
		String fullname = null;
		String login = null;
		String emailadd = null;
		String domain = null;
		String sqname = null;
		
		for (int x=0; x<list.size(); x++) {
			eadObj = (EmailAddress)list.get(x);
			fullname = eadObj.getFullName().trim();
			login = eadObj.getLogin().trim();
			emailadd = eadObj.getEmailAddress().trim();
			domain = eadObj.getDomain().trim();

			sqname = generateSqName(fullname);
			
			Account account = null;
			String acntAdd = null;
			// With domain settings enabled, accounts are matched by login; otherwise they are
			// matched by the lowercased full name with its whitespace removed.
			if (domainSettings.isEnabled()) {
				account = accounts.findByLogin(login);
			} else {
				account = accounts.findBySqName(sqname);
			}
						
			if(account != null) {
				acntAdd = account.getAddress();
			}
			
			// There are three cases by domain: one specific domain name, a domain the settings
			// count as local, and any other domain, which keeps its address unless it equals the
			// fallback address.
			if (domain.equalsIgnoreCase(decode(""))) { //$NON-NLS-1$
				if (domainSettings.isEnabled()) {
					/*
					 * Fullname ommitted. Only login 
					 * gets rewritten to SqMail Account
					 */
					if (acntAdd != null) {
						buffer.append(account.getAddress() + decode("") + login + "" 
								+ domainSettings.getDefaultAccount() + "");
					} else {
						buffer.append(login + decode("") + login + "" + 
								domainSettings.getDefaultAccount() + "");
					}
				} else {
					// In address-book mode with the settings disabled, the original address is
					// kept as written.
					if (!isaddrbook) {
						if (acntAdd != null) {
							buffer.append(acntAdd + decode("") + domainSettings.getFallbackAddress() + "");
						 } else {
							buffer.append(login + decode("") + domainSettings.getFallbackAddress() + "");
						 }  
					} else {
						buffer.append(eadObj.getAddress());
					}
				}
			} else if (domainSettings.isLocalDomain(domain)) {
				/*
				 * Check if Login part is a valid SqMail 
				 * Account.
				 */
				if (account != null) {
					if (acntAdd != null) {
						buffer.append(account.getAddress() + decode("") + login + "" + domain 
								+ "");
					} else {
						buffer.append(login + decode("") + login + "" + domain + "");
					}
				} else if (fullname != null) {
					buffer.append(fullname + decode("") + login + "" + domain + "");
				} else {
					buffer.append(login + decode("") + login + "" + domain + "");
				}
			} else {
				if (emailadd.equalsIgnoreCase(domainSettings.getFallbackAddress())) {
					buffer.append(fullname + decode("") + domainSettings.getFallbackAddress() + "");
				} else {
					buffer.append(eadObj.getAddress());
				}
			}
			// Separators go only between entries, so three entries get one after the first and one
			// after the second.
			if (x < (list.size()-1)) {
				buffer.append(decode(""));
			}
		}
		// makeFromHeader is used only when the first name test fails, the second does not match,
		// the third does and isPOPRewrite returns false.
		if (!returnVal.startsWith(decode(""))) {
			if (returnVal.startsWith(decode(""))) {
				return buffer.toString();
			}
			if (returnVal.startsWith(decode(""))) {
				if (isPOPRewrite(list)) {
					return buffer.toString();
				}
				else {
					return makeFromHeader(list, isaddrbook);
				}
			}
		}
		return buffer.toString();
  }

  /**
   * Builds the mail server header value.
   */
	public static String mailServer(String value) {
		// Both branches join a decoded prefix, the product name, the edition read at class load
		// and the host name; only the decoded literals differ.
		if (value.equals(decode("")))
			return decode("")
			   + PMConf.productName + " " + edition + decode("") 
			   + PMConf.getHostName() + "";
				
		return decode("") + PMConf.productName + " " + edition + decode("") + PMConf.getHostName() + "";
	}
	
	/**
	 * Generates the SqMail email address
	 * out of a normal full email address
	 */
	public static String emailAddress(String adddress) {
		// The input is lowercased and trimmed first, so even an address passed through unchanged
		// is normalized. The text before the separator is the login. An address ending in the
		// built suffix becomes the login plus the default account when the settings are enabled,
		// or the fallback address when they are not. Input without the separator is treated as a
		// bare login.
		adddress = adddress.toLowerCase();
		adddress = adddress.trim();
		int indexAt = -1;
		if ((indexAt = adddress.indexOf("")) != -1) {
			String login = adddress.substring(0, indexAt);
			StringBuffer buffer = new StringBuffer();
			buffer.append("");
			buffer.append(decode(""));
			if (adddress.endsWith(buffer.toString())) {
				if (domainSettings.isEnabled()) {
					return login + "" + domainSettings.getDefaultAccount();
				} else {
					return domainSettings.getFallbackAddress();
				}
			} else {
				return adddress;
			}
		} 
		if (domainSettings.isEnabled()) {
			return adddress + "" + domainSettings.getDefaultAccount();
		} else {
			return domainSettings.getFallbackAddress();
		}
	}
   
	
	/**
	 * Uses only the first entry and always looks up the account by login. When no rewrite applies
	 * it returns the original address, and an empty list yields a decoded constant.
	 */
	private String makeFromHeader(ArrayList list, boolean isaddrbook) {
		String fullname = null;
		String login = null;
		String emailadd = null;
		String domain = null;
		String address = null;
		
		if (list.size() > 0)  {
			EmailAddress firstaddress = (EmailAddress)list.get(0);
			login = firstaddress.getLogin();
			emailadd = firstaddress.getEmailAddress();
			domain = firstaddress.getDomain();
			address = firstaddress.getAddress();
			fullname = firstaddress.getFullName();
			fullname = generateSqName(fullname);
			Account account = accounts.findByLogin(login);
			if (domain.equalsIgnoreCase(decode(""))) {
				if (domainSettings.isEnabled() && account != null) {
					/*
					 * Fullname ommitted. Only login 
					 * gets rewritten to SqMail Account
					 */
					return account.getAddress() + decode("") + login + "" + domainSettings.getDefaultAccount()
							+ "";
				} 
				else {
					if (!isaddrbook && account != null) {
						return account.getAddress() + decode("") + domainSettings.getFallbackAddress() + "";
					}
					return address;
				}
			}
			else if (domainSettings.isLocalDomain(domain)) {
				/*
				 * Check if Login part is a valid SqMail 
				 * Account.
				 */
				if (account != null) {
					return account.getAddress() + decode("") + login + ""
							+ domain + "";
				} else {
					return address;
				}
			} else {
				return address;
			}
		} 
		return (decode(""));
	}
		
	/**
	 * Creates an internal SqMail name
	 * out of a normal name
	 */
	private String generateSqName(String name) {
		StringBuffer buffer = new StringBuffer();
		try {
			// StringTokenizer splits on spaces, tabs, newlines, carriage returns and form feeds,
			// so "Foo  Bar" becomes "foobar" after lowercasing.
			StringTokenizer tokenizer = new StringTokenizer(name);
			while (tokenizer.hasMoreTokens()) {
			  buffer.append(tokenizer.nextToken());
			}
		} catch (NoSuchElementException ex) {
			
		}
		return buffer.toString().toLowerCase();
	}
	
	/**
	 * True only for a non-empty list whose first entry has one specific domain while
	 * MailInitializer.popRewriteEnabled is set.
	 */
	private boolean isPOPRewrite(ArrayList list) {
		if (list.size() > 0) {
			EmailAddress firstaddress = null;
			String domain = null;
			firstaddress = (EmailAddress)list.get(0);
			domain = firstaddress.getDomain();
			if (domain.equalsIgnoreCase(decode("")) && MailInitializer.popRewriteEnabled) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}	

    /**
     * Uses the same XOR scheme as the parser's decode but with its own five-value key cycle; index
     * 6 takes 6 % 5 = 1 and so key 108.
     */
    private static String decode(String command) {
        char[] ch = command.toCharArray();
        for (int i = 0, length = ch.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 1;
                    break;
            }
            ch[i] ^= key;
        }

        return new String(ch);
    }
}
