package qlc.postmaster.mail.process;

import java.util.Comparator;

/**
 * <p>
 * <code>MailIndexComparator</code> defines how two mail messages will be
 * compared when being sorted by a particular index (other than sorting
 * by field).
 * </p>
 * 
 */

class MailIndexComparator implements Comparator {


	// The parent spool that owns this comparator.
	private final MailSpool owner;


	// The sort key.
	String sortKey;


	/**
	 * Creates a new <code>MailIndexComparator</code>.
	 */
	public MailIndexComparator(MailSpool ownerSpool, String key) {
		this.owner = ownerSpool;
		this.sortKey = key;
	}


	/**
	 * Compares two mail messages to determine which one should come first.
	 * @param message1 the first mail message to compare using key.
	 * @param message2 the second mail message to compare using key.
	 * @return a negative value if message1 should come first, 0 if they are
	 * the same, and a positive value if message2 comes first.
	 */
	public int compare(Object message1, Object message2) {
		MailMessage mail1 = (MailMessage)message1;
		MailMessage mail2 = (MailMessage)message2;
		int val = 0;
		if (sortKey.equals(decodeString(""))) val = mail1.getSize() - mail2.getSize();
		if (sortKey.equals(decodeString(""))) val = mail2.getPriority() - mail1.getPriority();
	    return val;
	}


	/* Decodes a simply encoded string. */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int charsLength = chars.length;
		for (int i = 0; i < charsLength; i++)
			chars[i] ^= (i % 5 == 0 ? 24 : i % 5 == 1 ? 8 : i % 5 == 2 ? 58 : i % 5 == 3 ? 14 : 120);
		return new String(chars);
	}

}
