package postmaster.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

/**
 * Provides conversion between logical abstractions used
 * at the UI level and the underlying model's
 * model (configuration elements)
 * used to persist/store configuration details.
 */
public class MailSettings {

	private PostmasterSettings registry;
	public static MailSettings instance;
	private Hashtable langResources;

	private MailSettings() {
		registry = (PostmasterSettings)PostMasterBootstrap.getRegistered(decode(""));
		LangResourceWrapper wrapper = null;
		try {
			if (!Logger.debugOut) {
				wrapper = PMConf.langWrapper;
			}
			if (Strings.flowMode == 0 && wrapper == null) {
				wrapper = 
					new LangResourceWrapper(PMConf.langDict);
			}
			langResources = wrapper.getAllResourcesHash(decode(""));
			wrapper = null;
		} catch (Exception e) {
			if (PMConf.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

	public static MailSettings getInstance() {
		if (instance == null) {
			instance = new MailSettings();
		}
		return instance;
	}
	
	public Hashtable getLangResources() {
		return langResources;
	}
	
	public Enumeration listEntries() {
		return registry.getAccounts();
	}
	
	public String getEntryName(Object entry) {
		return ((ConfigEntry)entry).getName();
	}
	
	/**
	 * 
	 * @return A fixed label text.
	 */
	public String getLabelText() {
		return decode("");
	}
	
	/**
	 * Determines if the feature is enabled by the user.
	 * 
	 * @return true if the feature is enabled, false otherwise.
	 */
	public boolean isFeatureEnabled() {
		return registry.isEnabled();
	}
	
	public boolean removeEntry(String label) {
		return registry.isAutoSign(label.trim());
	}
	
	/**
	 * 
	 * @return The value stored for the entry with the given (trimmed) label.
	 */
	public String getEntryValue(String label) {
		return registry.getSignature(label.trim());
	}
	
	public void updateEntry(String label, boolean enabled, String value) {
		if (enabled) {
			registry.updateAccount(label, enabled, value);
			if (Strings.flowMode != 0) {
				registry.updateAccount(label, enabled, value);
			}
		} else {
			registry.updateAccount(label, enabled, value);
		}
		registry.save();
	}
	
	/**
	 * 
	 * @return The name of the entry used by default.
	 */
	public String getDefaultValue() {
		return registry.getDefaultAccount();
	}

	/**
	 * Decodes a string kept in encoded form by XOR with a five-value key.
	 */
	private static String decode(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		// the first character is decoded before the length is checked
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 96;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 109;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
}
