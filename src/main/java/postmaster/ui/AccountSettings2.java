/*
 * Keeps an editable copy of the account, transfer and mail-entry settings behind one lazily
 * created shared instance. The constructor looks up the settings objects in the
 * PostMasterBootstrap registry and calls reset(), which copies their values into plain fields.
 * Setters trim their input and, on empty or invalid values, put a localized text into the messages
 * table, which callers read with getMessages; the value is stored either way. save() writes the
 * fields back to the settings and the transfer, then updateMailRecord replaces the stored mail
 * entry.
 */
package postmaster.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.auth.ServerSettings;
import qlc.postmaster.wpm.Validator;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

public class AccountSettings2 {

	/**
	 * Localized texts keyed by resource id; every setter's validation path reads from it, and it
	 * stays null if loading fails in the constructor.
	 */
	private Hashtable resources;
	private PostmasterSettings settings;
	private MailTransfer mailTransfer;
	private MailSettings mailSettings;
	/**
	 * The first type-1 entry found by reset(), or null when there was none; updateMailRecord edits
	 * this object or creates a new one in its place.
	 */
	private MailMessage mailMessage;
	public static AccountSettings2 instance;
	
	private boolean active;
	private String email;
	private String host;
	private String smtpHost;
	private String port;
	private String popHost;
	private String popPort;
	private String accountName;
	private String displayName;
	private String userName;
	private String password;
	private boolean useSsl;
	private int mode;
	/**
	 * Validation texts from the setters; every put uses the same empty key, so the table holds at
	 * most one text, the latest failure.
	 */
	Hashtable messages = new Hashtable();

	/**
	 * Loads the current settings and the language resources.
	 */
	private AccountSettings2() {
		super();
		// These lookups must come before reset(), which reads settings and mailTransfer.
		settings = (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));
		TransferManager tm = (TransferManager)PostMasterBootstrap.getRegistered(decodeString(""));
		mailTransfer = (MailTransfer)tm.getTransfer(decodeString(""));
		reset();
		LangResourceWrapper lang = null;
		try{
			// Outside debug output the shared wrapper is reused; in debug mode, or when none is
			// shared, a new one is built from the language dictionary.
			if(!Logger.debugOut) lang = PMConf.langWrapper;
			if(lang==null) lang = new LangResourceWrapper(PMConf.langDict);
			resources = lang.getAllResourcesHash(decodeString(""));
			lang = null;
		} catch (Exception e) {
			// A loading failure is swallowed and only printed when debugging is on, so the
			// instance is still created.
			if(PMConf.debugEnabled) e.printStackTrace();
		}
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static AccountSettings2 getInstance(){
		// The first call loads settings once; later calls return the same object without
		// reloading, so callers use reset() to refresh.
		if(instance==null) instance = new AccountSettings2();
		return instance;
	}
	
	
	public Hashtable getResources(){
		return resources;
	}
	
	public String replaceMessage(String message, String resourceID){
		return Utils.replaceMessageString(message,resourceID);
	}
	
	/**
	 * Returns the active.
	 * @return boolean
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets the active.
	 * @param active The active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns the email.
	 * @return String
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Sets the email.
	 * @param email The email to set
	 */
	public void setEmail(String email) {
		// Trimmed first, so blanks count as empty; an empty value gets one message, a non-empty
		// value failing validateEmail gets another, and the trimmed value is kept in both cases.
		email = email.trim();
		if(email.equals("")) messages.put("", (String)resources.get(decodeString("")));
		else if(!Validator.validateEmail(email)) messages.put("", (String)resources.get(decodeString("")));
		this.email = email;
	}

	/**
	 * Returns the host.
	 * @return String
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the host.
	 * @param host The host to set
	 */
	public void setHost(String host) {
		// Same order as setEmail, checked with validateHost; setSmtpHost and setPopHost follow it
		// too.
		host = host.trim();
		if(host.equals("")) messages.put("", (String)resources.get(decodeString("")));
		else if(!Validator.validateHost(host)) messages.put("", (String)resources.get(decodeString("")));
		this.host = host;
	}

	/**
	 * Returns the smtpHost.
	 * @return String
	 */
	public String getSmtpHost() {
		return smtpHost;
	}

	/**
	 * Sets the smtpHost.
	 * @param smtpHost The smtpHost to set
	 */
	public void setSmtpHost(String smtpHost) {
		smtpHost = smtpHost.trim();
		if(smtpHost.equals("")) messages.put("", (String)resources.get(decodeString("")));
		else if(!Validator.validateHost(smtpHost)) messages.put("", (String)resources.get(decodeString("")));
		this.smtpHost = smtpHost;
	}

	/**
	 * Returns the port.
	 * @return String
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Sets the port.
	 * @param port The port to set
	 */
	public void setPort(String port) {
		// The port stays text here and is parsed to an int only in save() or updateMailRecord.
		port = port.trim();
		if(port.equals("")) messages.put("", (String)resources.get(decodeString("")));
		else if(!Validator.validatePort(port)) messages.put("", (String)resources.get(decodeString("")));
		this.port = port;
	}

	/**
	 * Returns the popHost.
	 * @return String
	 */
	public String getPopHost() {
		return popHost;
	}

	/**
	 * Sets the popHost.
	 * @param popHost The popHost to set
	 */
	public void setPopHost(String popHost) {
		popHost = popHost.trim();
		if(popHost.equals("")) messages.put("", (String)resources.get(decodeString("")));
		else if(!Validator.validateHost(popHost)) messages.put("", (String)resources.get(decodeString("")));
		this.popHost = popHost;
	}

	/**
	 * Returns the popPort.
	 * @return String
	 */
	public String getPopPort() {
		// A blank pop port is reported as a fixed fallback text instead of the stored value.
		if(popPort.trim().equals("")) return decodeString("");
		else return popPort;
	}

	/**
	 * Sets the popPort.
	 * @param popPort The popPort to set
	 */
	public void setPopPort(String popPort) {
		popPort = popPort.trim();
		if(popPort.equals("")) messages.put("", (String)resources.get(decodeString("")));
		else if(!Validator.validatePort(popPort)) messages.put("", (String)resources.get(decodeString("")));
		this.popPort = popPort;
	}

	/**
	 * Returns the userName.
	 * @return String
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the userName.
	 * @param userName The userName to set
	 */
	public void setUserName(String userName) {
		userName = userName.trim();
		// Only emptiness is checked for the user name and the password; both lose leading and
		// trailing spaces.
		if(userName.equals("")) messages.put("", (String)resources.get(decodeString("")));
		this.userName = userName;
	}

	/**
	 * Returns the password.
	 * @return String
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 * @param password The password to set
	 */
	public void setPassword(String password) {
		password = password.trim();
		if(password.equals("")) messages.put("", (String)resources.get(decodeString("")));
		this.password = password;
	}

	/**
	 * Returns the useSsl.
	 * @return boolean
	 */
	public boolean isUseSsl() {
		return useSsl;
	}

	/**
	 * Sets the useSsl.
	 * @param useSsl The useSsl to set
	 */
	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public int getMode(){
		return mode;
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}
	
	public String getAccountName(){
		return accountName;
	}
	
	public void setAccountName(String accountName){
		this.accountName = accountName;
	}
	
	public String getDisplayName(){
		return displayName;
	}
	
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	
	
	/**
	 * Blanks every field, then reloads from the settings, the transfer and the mail settings,
	 * discarding unsaved edits; messages are left as they are.
	 */
	public void reset(){
		active = false;
		email = "";
		host = "";
		smtpHost = "";
		port = "";
		popHost = "";
		popPort = "";
		userName = "";
		password = "";
		useSsl = false;
		mode = 0;
		accountName = "";
		displayName = "";
		if(settings.isEnabled()) active = true;
		else active = false;
		host = settings.getDefaultAccount().trim();
		// One specific default-account name, compared ignoring case, is treated as no host.
		if(host.equalsIgnoreCase(decodeString(""))) host = "";
		email = settings.getFallbackAddress();
		smtpHost = mailTransfer.getSmtpHost().trim();
		// A port of 0 is shown as a single space, otherwise as decimal text, e.g. 25 becomes "25".
		port = mailTransfer.getSmtpPort()==0?" ":Integer.toString(mailTransfer.getSmtpPort());
		mailSettings = (MailSettings)PostMasterBootstrap.getRegistered(decodeString(""));
		// Only the first type-1 entry is used; with none, mailMessage stays null and the pop, user
		// and password fields stay blank.
		Enumeration en = mailSettings.getEntriesOfType(1);
		mailMessage = null;
		if(en.hasMoreElements()){
			mailMessage = (MailMessage)en.nextElement();
			popHost = mailMessage.getHost();
			popPort = String.valueOf(mailMessage.getPort());
			if(popPort==null || popPort.trim().length()==0) popPort = decodeString("");
			userName = mailMessage.getUser();
			password = mailMessage.getPassword();
			// Host and user are also kept as accountName and displayName, the old name
			// updateMailRecord uses to find and remove the loaded entry and to detect a change.
			accountName = mailMessage.getHost();
			displayName = mailMessage.getUser();
		}
		mode = mailTransfer.getSecurityMode();
		if(mode==1) useSsl = true;
		else useSsl = false;
	}
	
	/**
	 * Clears messages, then writes in a fixed order: account settings, then transfer, each under a
	 * lock on that object, then the mail entry.
	 */
	public void save(){
		messages = new Hashtable();
		synchronized(settings){
			// When active, host is registered as an account and made the default; when inactive,
			// only the enabled flag and the fallback email are stored.
			if(active){
				ConfigEntry entry = new ConfigEntry(host);
				settings.addAccount(entry);
				settings.setDefaultAccount(host);
				settings.setEnabled(true);
			} else {
				settings.setEnabled(false);
				settings.setFallbackAddress(email);
			}
			settings.save();
		}
		synchronized(mailTransfer){
			mailTransfer.setSmtpHost(smtpHost);
			// parseInt requires port to be decimal digits, e.g. "587" gives 587.
			mailTransfer.setSmtpPort(Integer.parseInt(port));
			// True maps to mode 1 and false to mode 2, so a loaded mode 0 is saved back as 2.
			if(useSsl) mailTransfer.setSecurityMode(1);
			else mailTransfer.setSecurityMode(2);
			mailTransfer.save();
		}
		updateMailRecord();
	}
	
	/**
	 * Removes the entry under the old name, fills the object from the current fields, removes any
	 * entry already under the new name, adds it, and saves filters only when a remove or the add
	 * returned true.
	 */
	private synchronized void updateMailRecord(){
		MailSettings filter = (MailSettings)PostMasterBootstrap.getRegistered(decodeString(""));
		boolean changed = false;
		ServerSettings deletable = null;
		if(mailMessage!=null){
			deletable = filter.findMatchingEntry(1, displayName + "" + accountName);
			if(deletable!=null){
				boolean addChanged = filter.removeEntry(deletable);
				if(addChanged) changed = true;
			}
		}
		deletable = null;
		// No entry was loaded, so a fresh one is made and flagged enabled, changed and new.
		if(mailMessage==null) {
			mailMessage = new MailMessage();
			mailMessage.setEnabled(true);
			mailMessage.setChanged(true);
			mailMessage.setStatus(decodeString(""));
			mailMessage.setNew(true);
		}
		else if(!accountName.equalsIgnoreCase(popHost) || !displayName.equalsIgnoreCase(userName)){
			mailMessage.setEnabled(true);
			mailMessage.setChanged(true);
			mailMessage.setStatus(decodeString(""));
			mailMessage.setNew(true);
		}
		mailMessage.setPort(new Integer(popPort).intValue());
		mailMessage.setPassword(password);
		mailMessage.setHost(popHost);
		mailMessage.setUser(userName);
		// The name joins user and host with nothing between, e.g. user "ann" and host "mx" give
		// "annmx".
		mailMessage.setName(userName + "" + popHost);
		deletable = filter.findMatchingEntry(1, userName + "" + popHost);
		if(deletable!=null) {
			boolean addChanged = filter.removeEntry(deletable);
			if(addChanged) changed = true;
		}
		boolean addChanged = filter.addEntry(mailMessage);
		if(addChanged) changed = true;
		if(changed) filter.saveFilters();
	}
	
	
	public Hashtable getMessages(){
		return messages;
	}
	
	public void clearMessages(){
		messages = new Hashtable();
	}
		
	/**
	 * XORs each character with a key picked by its position modulo 5, so the key pattern repeats
	 * every five characters; since XOR undoes itself, running the result through again restores
	 * the input, and an empty input is returned as is.
	 */
	private static String decodeString(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int i = 0;
		// the first character is decoded before the length is checked
		do {
			int key;
			switch (i % 5) {
				case 0: key = 7; break;
				case 1: key = 42; break;
				case 2: key = 63; break;
				case 3: key = 84; break;
				default: key = 86; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}

}
