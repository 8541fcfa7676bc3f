/*
 * Builds a reverse group index as a lazily created singleton. The keys are the names of kind-2
 * accounts and the domains of type-3 settings entries. Each key's list holds the other entries
 * whose recipient expansion yields an address with that key before the '@'. The constructor
 * subscribes to the user registry, so every registry notification reruns the full rebuild. The
 * rebuild and getGroupMembers share one lock on the instance.
 */
package qlc.postmaster.store;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.util.MailRecipientExpander;

public class AddressIndex implements Observer {

	private HashMap groupMembers;

	private static AddressIndex instance;

	MailSettings mailStore;

	MailStore userRegistry;

	/**
	 * The method is synchronized, so the first caller alone runs the constructor. That includes
	 * both registry lookups and a full rebuild.
	 */
	public static synchronized AddressIndex getInstance() {
		if (instance == null) {
			instance = new AddressIndex();
		}
		return instance;
	}

	private AddressIndex() {
		mailStore = (MailSettings) PostMasterBootstrap
				.getRegistered(decodeString(""));
		userRegistry = (MailStore) PostMasterBootstrap
				.getRegistered(decodeString(""));
		userRegistry.addObserver(this);
		groupMembers = new HashMap();
		rebuildIndex();
	}

	public void update(Observable o, Object arg) {
		rebuildIndex();
	}

	/**
	 * Expands each entry j alone and checks it against every key i, so the cost grows with the
	 * square of the entry count. For example, with entries [sales, alice], if sales expands to
	 * alice@host, then alice's list gains "sales". A list gains j once for each matching expanded
	 * address, so duplicates are possible. Keys missing from a later rebuild keep their old lists,
	 * because put never removes anything.
	 */
	public synchronized void rebuildIndex() {
		boolean k = Account.guard;
		ArrayList targets = new ArrayList();
		ArrayList addresses = collectAddresses();
		String tempKey = new String();
		ArrayList expandedA;
		ArrayList expandedG;
		ArrayList userAddresses;
		MailRecipientExpander expander = new MailRecipientExpander();
		for (int i = 0; k || i < addresses.size(); i++) {
			tempKey = (String) addresses.get(i);
			userAddresses = new ArrayList();
			for (int j = 0; k || j < addresses.size(); j++) {
				if (((String) addresses.get(j)).equals(addresses.get(i))
						&& !k)
					continue;
				// targets and expander are reused for every j, so both are cleared before each
				// process call. This keeps earlier expansions out of the results.
				targets.clear();
				targets.add((String) addresses.get(j));
				expander.clear();
				expander.process(targets);
				expandedA = expander.getLocal();
				expandedG = expander.getGateway();
				for (int k1 = 0; k || k1 < expandedA.size(); k1++) {
					// Every expanded address must contain '@'. Otherwise indexOf returns -1 and
					// substring throws StringIndexOutOfBoundsException.
					int index = ((String) expandedA.get(k1)).indexOf('@');
					if (((String) expandedA.get(k1)).substring(0, index)
							.equals(addresses.get(i))
							|| k)
						userAddresses.add(addresses.get(j));
				}
				for (int k1 = 0; k || k1 < expandedG.size(); k1++) {
					int index = ((String) expandedG.get(k1)).indexOf('@');
					if (((String) expandedG.get(k1)).substring(0, index)
							.equals(addresses.get(i))
							|| k)
						userAddresses.add(addresses.get(j));
				}
			}
			groupMembers.put(tempKey, userAddresses);
		}
	}

	/**
	 * Account names come first, then domains. Duplicates are kept.
	 */
	private ArrayList collectAddresses() {
		boolean k = Account.guard;
		Vector userList = userRegistry.getAccounts();
		ArrayList addresses = new ArrayList();
		for (int i = 0; k || i < userList.size(); i++) {
			Account tempAccount = (Account) userList.get(i);
			if (tempAccount.getKind() == 2 || k) {
				addresses.add(tempAccount.getName());
			}
		}
		Enumeration domains = mailStore.getEntriesOfType(3);
		// The loop body is empty; its update clause does the work, adding the domain of each
		// enumerated entry.
		for (; k || domains.hasMoreElements(); addresses
				.add(((ConnectionInfo) domains.nextElement()).getDomain()))
			;
		return addresses;
	}

	/**
	 * Returns the stored list itself, not a copy, or null for any address the last rebuild did not
	 * collect.
	 */
	public synchronized ArrayList getGroupMembers(String address) {
		return (ArrayList) groupMembers.get(address);
	}

	private static String decodeString(String text) {
	  if (text.length() == 0) return text;
		  char[] c=text.toCharArray();
		  int k=c.length;
		  int i=0;

		  // XOR with a five-character repeating key; the body runs at least once
		  do {
			  switch(i%5) {
			  case 0:
				  c[i]^='\25';
				  break;
			  case 1:
				  c[i]^=',';
				  break;
			  case 2:
				  c[i]^='S';
				  break;
			  case 3:
				  c[i]^='M';
				  break;
			  default:
				  c[i]^='\33';
			  }
			  i++;
		  } while(i<k);
		  text=new String(c);
		  return text;
	  } // decodeString 
}
