/*
 * Checked exception for store failures that extends IOException, so any catch of IOException also
 * catches it. It carries a table of keyed details beside its text. Each put records a detail and
 * also makes that value the message returned by getMessage. toString lists the details rather than
 * the class name and message.
 */
package qlc.postmaster.mail.store;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MessageStoreException extends IOException {
	private String message = "";
	/**
	 * Hashtable rejects null keys and values with NullPointerException, so put and addError need
	 * both.
	 */
	Hashtable details = new Hashtable();

	public MessageStoreException(String s) {
		super(s);
		message = s;
	}

	public MessageStoreException() {
		super();
	}

	public void put(String key, String value) {		
		details.put(key, value);
		// The latest value becomes the message; the text given to the constructor then remains
		// only in the IOException superclass.
		message = value;
	}

	public void addError(String key, String value) {
		put(key, value);
	}

	public String getError(String key) {
		return valueFor(key);
	}

	public String getKey() {
		return firstKey();
	}

	public Enumeration keys() {
		return details.keys();
	}
	
	/**
	 * Hashtable enumeration does not follow insertion order, so with several details the key
	 * returned need not be the first one put.
	 */
	public String firstKey() {
		String key = "";
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			return key;
		}
		
		return key;
	}
	
	public String valueFor(String key) {		
		return (String) details.get(key);
	}

	public String getMessage() {
		return message;
	}
	
	public String toString() {
		String v = MessageStore.EMPTY;
		Enumeration keys = keys();
		String key;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			String value = valueFor(key);
			v = v+key+ xorDecode("") +value+ xorDecode("");
		}
		return v;
	}
	
	public static boolean enabled;
	
	// Decodes a string literal obfuscated with a repeating five-value XOR key.
	private static String xorDecode(String argString) {
		// Keeps the do-while from touching index 0 of an empty array.
		if (argString.length() == 0) return argString;
		char[] encodedValue = argString.toCharArray();
        int len = encodedValue.length;
        int i = 0;
        do {
            char xor;

            // Same scheme as the routine in FileMessageStore, but with its own five key values.
            switch (i % 5) {
                case 4:
                    xor = 'x';
                    break;
                case 3:
                    xor = 'I';
                    break;
                case 2:
                    xor = 31;
                    break;
                case 1:
                    xor = 'd';
                    break;
                case 0: default:
                    xor = '}';
                    break;
            }

            encodedValue[i] ^= xor;
            i++;
        } while (i < len);

        return new String(encodedValue);
	}
}
