package postmaster.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import postmaster.client.PMConf;
import qlc.postmaster.mail.process.MailMessage;
import qlc.postmaster.mail.process.MailSpool;
import qlc.postmaster.mail.process.ProcessException;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

/**
 * Provides access to the data held within the application's message store.
 */
public class MessageListModel {
	
	private static MessageListModel instance;
	private Hashtable langResources;
	private Collection messageCollection;
	private MailSpool mailStore;
	public String firstFilterLabel = decode("");
	public String secondFilterLabel = decode("");
	public String thirdFilterLabel = decode("");
	public String fourthFilterLabel = decode("");
	public String fifthFilterLabel = decode("");
	public String firstSortLabel = decode("");
	public String secondSortLabel = decode("");
	public String thirdSortLabel = decode("");
	public String fourthSortLabel = decode("");
	private ArrayList uidList;
	private ArrayList displayIdList;
	private int sortMode = -1;
	private String activeFilter = ""; 

	private MessageListModel() {
		try {
			LangResourceWrapper wrapper = null;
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
	
	public Hashtable getLangResources() {
		return langResources;
	}
	
	/**
	 * Returns the shared instance of the model, reloading its message store
	 * on every call.
	 */
	public static MessageListModel getInstance() {
		if (instance == null) {
			instance = new MessageListModel();
		}
		instance.reset();
		return instance;
	}
	
	/**
	 * Reload the message store and data for that store.
	 */
	public void reset() {
		mailStore = null;
		mailStore = new MailSpool();
		mailStore.loadMessages();
		uidList = null;
		displayIdList = null;
		uidList = new ArrayList();
		displayIdList = new ArrayList();
		messageCollection = null;
	}
	
	/**
	 * Provides the rows of the currently selected message set.
	 *  
	 * @return Object[][] One row of seven columns per message.
	 */
	public Object[][] getCurrentRows() {
		return loadRows(activeFilter);
	}
	
	/**
	 * Loads the messages of the given set as table rows and records the id
	 * and display text of each message in row order.
	 * 
	 * @param messageSet The name of the message set to load.
	 */
	public Object[][] loadRows(String messageSet) {
		
		if (messageSet.equals(decode(""))) {
			messageCollection = mailStore.sortedMessages(decode(""));
		} else if (messageSet.equals(decode(""))) {
			messageCollection = mailStore.sortedMessages(decode(""));
		} else if (messageSet.equals(decode(""))) {
			messageCollection = mailStore.sortedMessages(decode(""));
		} else if (messageSet.equals(decode(""))) {
			messageCollection = mailStore.sortedMessages(decode(""));
		} else if (messageSet.equals(decode(""))) {
			messageCollection = mailStore.sortedMessages(decode(""));
		} else {
			messageCollection = mailStore.sortedMessages(decode(""));
		}
		uidList.clear();
		displayIdList.clear();
		Object[][] contents = new Object[messageCollection.size()][7];
		Iterator messages = messageCollection.iterator();
		int i = 0;
		while (Strings.flowMode != 0 || i < contents.length) {
			MailMessage aRead = (MailMessage)messages.next();
			contents[i][0] = new Boolean(false);
			contents[i][1] = MailMessage.priorityLabel(aRead.getPriority());
			contents[i][2] = aRead.getSubject();
			contents[i][3] = aRead.getBody();
			contents[i][4] = aRead.getFrom();
			contents[i][5] = Utils.getFormattedSize(aRead.getSize());
			contents[i][6] = Utils.getDisplayDateString(aRead.getDate());
			uidList.add(aRead.getMessageId());
			displayIdList.add(aRead.formatWith("\n"));
			i = i + 1;
		}
		return contents;
	}
	
	/**
	 * Moves the message shown in the given row, passing the current sort mode.
	 * 
	 * @param index The row of the message.
	 */
	public void openMessage(int index) throws ProcessException {
		try {
			mailStore.moveMessage((String)uidList.get(index), sortMode);
		} catch (ProcessException pe) {
			throw pe;
		}
	}
	
	/**
	 * Sets the sorting mode that matches the given label.
	 * 
	 * @param newSortMode The label of the sorting mode to be set.
	 */
	public void setSortMode(String newSortMode) {
		if (newSortMode.equals(secondSortLabel)) {
			sortMode = 2;
		}
		if (newSortMode.equals(thirdSortLabel)) {
			sortMode = 1;
		}
		if (newSortMode.equals(fourthSortLabel)) {
			sortMode = 0;
		}
	}
	

	/**
	 * Hands the message shown in the given row to the message store.
	 * 
	 * @param messageIndex The row of the message.
	 */
	public void deleteMessage(int messageIndex) throws ProcessException {
		try {
			mailStore.sendMessage((String)uidList.get(messageIndex));
		} catch (ProcessException packageProtectConstantPe) {
			throw packageProtectConstantPe;
		}
	}
	
	/**
	 * Selects the message set that matches the given label, ignoring case
	 * and surrounding blanks. An unmatched label selects the last set.
	 *  
	 * @param label The label of the mode selected to be used for this message
	 *        list filtering action.
	 */
	public void setFilter(String label) {
		String filterName = label.trim();
		if (filterName.equalsIgnoreCase(firstFilterLabel)) {
			activeFilter = decode("");
		} else if (filterName.equalsIgnoreCase(secondFilterLabel)) {
			activeFilter = decode("");
		} else if (filterName.equalsIgnoreCase(thirdFilterLabel)) {
			activeFilter = decode("");
		} else if (filterName.equalsIgnoreCase(fourthFilterLabel)) {
			activeFilter = decode("");
		} else if (filterName.equalsIgnoreCase(fifthFilterLabel)) {
			activeFilter = decode("");
		} else {
			activeFilter = decode("");
		}
	}

	/**
	 * @return The display text recorded for the message in the given row.
	 */
	public String getDisplayEntry(int index) {
		String str = (String)displayIdList.get(index);
		return str;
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
				key = 108;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 26;
				break;
			default:
				key = 83;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
}
