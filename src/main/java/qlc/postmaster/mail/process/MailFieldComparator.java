package qlc.postmaster.mail.process;

import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

/**
 * <p>
 * The <code>MailFieldComparator</code> class acts as a comparator for
 * sorting fields of a mail message object.  Each instance of
 * <code>MailFieldComparator</code> defines a field to sort on.
 * </p>
 */

class MailFieldComparator implements Comparator {


	/**
	 * Tells other methods that nulls should be placed last in the list.
	 */
	static final int NULL_LAST = 3;

	/**
	 * Tells other methods that nulls should be placed first in the list.
	 */
	static final int NULL_FIRST = -NULL_LAST;


	// The key to sort on.
	private String sortKey;


	// The parent spool that owns this comparator.
	private final MailSpool owner;


	/**
	 * Creates a new <code>MailFieldComparator</code>.
	 */
	MailFieldComparator(MailSpool ownerSpool, String key) {
		this.owner = ownerSpool;
		this.sortKey = key;
	}


	/**
	 * Compares two mail message object to determine which one should come first.
	 * @param mailMessage1 the first mail message object to compare.
	 * @param mailMessage2 the second mail message to compare.
	 * @return a negative value if mailMessage1 should come first, 0 if they are
	 * the same, and a positive value if mailMessage2 comes first.
	 */
	public int compare(Object mailMessage1, Object mailMessage2) {
		MailMessage mail1 = (MailMessage)mailMessage1;
		MailMessage mail2 = (MailMessage)mailMessage2;
		String val1 = null;
		String val2 = null;
		if (sortKey.equals(decodeString(""))) {
			val1 = mail1.getSubject();
			val2 = mail2.getSubject();
		}
		if (sortKey.equals(decodeString(""))) {
			val1 = mail1.getBody();
			val2 = mail2.getBody();
		}
		if (sortKey.equals(decodeString(""))) {
			val1 = mail1.getFrom();
			val2 = mail2.getFrom();
		}
		if (sortKey.equals(decodeString(""))) {
			String dateStr1 = mail1.getDate().toString();
			String dateStr2 = mail2.getDate().toString();
			if (dateStr1 == null) {
				return NULL_FIRST;
		    }
			if (dateStr2 == null) {
				return NULL_LAST;
			}
			MailDateFormat mailDateFormat = new MailDateFormat();
			Date date1 = mailDateFormat.parse(dateStr1, new ParsePosition(0));
			Date date2 = mailDateFormat.parse(dateStr2, new ParsePosition(0));
			if (date1 == null) {
				return NULL_FIRST;
			} else if (date2 == null) {
				return NULL_LAST;
			} else {
				return date1.compareTo(date2);
			}
		}
		if (val1 == null) {
			return NULL_FIRST;
		} else if (val2 == null) {
			return NULL_LAST;
		} else {
			return val1.toLowerCase().compareTo(val2.toLowerCase());
	    }
	}


	/* Decodes a simply encoded string. */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int charsLength = chars.length;
		for (int i = 0; i < charsLength; i++)
			chars[i] ^= (i % 5 == 0 ? 112 : i % 5 == 1 ? 104 : i % 5 == 2 ? 13 : i % 5 == 3 ? 14 : 97);
		return new String(chars);
	}

}
