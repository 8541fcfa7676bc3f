/*
 * Loads one page of message headers from a MessageStore folder as MailMessage items. It also
 * builds a table mapping each header's recipient to its uid. The constructor first flushes the
 * folder through refresh and then loads the page through refresh2; each load rebuilds items and
 * lookup together. findByName resolves a name through that table and the loaded page, and can fall
 * back to fetching the header from the store.
 */
package qlc.postmaster.wpm.folder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import postmaster.client.PMConf;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store2.MailHeaders;
import qlc.postmaster.wpm.list.MailMessage;
import qlc.postmaster.wpm.list.MessageList;

public class HeaderList extends MessageList
        {
	// counter bumped on construction while PMConf.checked is set
	public static int guard;

        public HeaderList(MessageStore folderID, int folderValue, int startValue, String folderName)
	{
		int guardValue = guard;
		this.folder = folderID;
		this.sortMode = folderValue;
		this.page = startValue;
		this.sortOrder = folderName;
		// refresh must run before refresh2: refresh sets loaded to false and refresh2 sets it back
		// to true, so the reverse order would leave the page marked unloaded.
		refresh();
		refresh2();
		if (PMConf.checked)
		{
			guardValue++;
			guard = guardValue;
		}
	}

	public boolean refresh2()
	{
		try {
			// On failure, items keeps its previous value and loaded stays false, so the next
			// addMessage retries the load.
			items = fetchHeaders();
			loaded = true;
			return true;
		} catch(Exception e) {
			loaded = false;
			e.printStackTrace();
			return false;
		}
	}
	
	public ArrayList getPage()
	{
		return items;
	}

	private ArrayList fetchHeaders() throws Exception
	{
		ArrayList headerList = new ArrayList();
		lookup = new Hashtable();
		// Requests ten headers starting from page, so each load holds at most one page of
		// MailMessage items.
		MailHeaders[] mailHeaderList = folder.listMessages(page, 10);
		
		for(int loop = 0; loop < mailHeaderList.length; loop++)
		{
			MailMessage message = new MailMessage(
				folder, mailHeaderList[loop]);
			System.out.println(
				decryptString("")
					+ mailHeaderList[loop].getUid()
					+ decryptString("")
					+ mailHeaderList[loop].getSubject());
			headerList.add(message);
			// When two headers share a recipient, the later header's uid overwrites the earlier
			// one.
			lookup.put(
				mailHeaderList[loop].getRecipient(),
				new Integer(mailHeaderList[loop].getUid()));
		}
		return headerList;
	}

	public void addMessage(MessageStore destStore, String message)
		throws MessageStoreException
	{
		// Loads the page first if needed, but the move still happens when that load fails.
		if(!loaded)
		{
			refresh2();
		}
		folder.moveFolder(destStore, message);
	} 

	public boolean removeByStatus(int index) throws MessageStoreException
	{
		return folder.hasMessage(index);
	}

	public boolean transfer(String s1, String s2)
		throws MessageStoreException
	{
		return folder.putEntry(s1, s2);
	}

	public MailMessage findByStatus(int i)
	{
		// Linear scan of the current page; returns null when no message has that index.
		for(Iterator i1 = getPage().iterator(); i1.hasNext();)
		{
			MailMessage mailMessage = (MailMessage)i1.next();
			if(mailMessage.getIndex() == i)
				return mailMessage;
		}
		return null;
	}

	public MailMessage findByName(String targetDir)
	{
		int guardValue = guard;
		MailMessage message;
		int value = -1;
		try
		{
            		// An unknown name makes get return null and intValue throw, and the catch
            		// leaves value at -1.
            		value = ((Integer) lookup.get(targetDir)).intValue();
		}
		catch(Exception e)
		{
			if (guardValue != 0)
			{
				PMConf.checked = !PMConf.checked;
			}
           	}
		System.out.println(decryptString("") + value);
		// -1 means the name was not in lookup, so the page scan is skipped.
		if(value != -1)
		{
			// The uid stored in lookup is matched against each page message's getIndex().
			message = findByStatus(value);
		}
		else
		{
			message = null;
	 	}
        	System.out.println(decryptString("") + message);
		if(guardValue == 0)
		{
			// not in the loaded page: fetch the headers from the store
			if(message == null)
			{
				// Asks the store for the header by name when the page does not hold the message.
				MailHeaders mailHeaders = folder.childNamed(targetDir);
				System.out.println(decryptString("") + mailHeaders);
				message = new MailMessage(folder, mailHeaders);
			}
			System.out.println(decryptString("") + message);
		}
		return message;
	}

	public void refresh()
	{
		// Marks the page stale without reloading it; addMessage reloads it on its next call.
		loaded = false;
		folder.flush();
	}

	private static String decryptString(String p_strString)
	{
		char[] charArray = p_strString.toCharArray();
		for(int loop = 0, length = charArray.length; loop < length; 
			loop++)
		{
			switch(loop % 5)
			{
			case 0:
				charArray[loop] = (char)
					(charArray[loop] ^ 77); break;
			case 1:
				charArray[loop] = (char)
					(charArray[loop] ^ 116);break;
			case 2:
				charArray[loop] = (char)
					(charArray[loop] ^ 123);break;
			case 3:
				charArray[loop] = (char)
					(charArray[loop] ^ 4);break;
			default:
				charArray[loop] = (char)
					(charArray[loop] ^ 43); break;
			}
		}
		return new String(charArray);    
	}
}
