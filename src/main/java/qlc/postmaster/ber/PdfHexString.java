/*
 * A string value whose storage, reading and writing come entirely from PdfString; this class adds
 * only its type code and a text form. Its constructors take text directly, take raw bytes to
 * convert with PdfString's charset, join nested string values through a ValueDecoder, or read a
 * length-prefixed run of characters.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;

public class PdfHexString
extends PdfString {

	public PdfHexString(
			final String text) {
		super(text);
		return;
	}

	public PdfHexString(
			final byte[] buf) {
		super(buf);
	}

	public PdfHexString(
			final ValueDecoder valueDecoder,
			final Reader reader, 
			final int[] bytes)
	throws IOException {
		super(valueDecoder, reader, bytes);
		return;
	}

	public PdfHexString(
			final Reader reader,
			final int[] bytes)
	throws IOException {
		super(reader, bytes);
		return;
	}

	public int typeCode() {
		return 0x12;
	}

	public String toString() {
		// When no text was set, for example after empty or unconvertible content, only the prefix
		// from decode is returned.
		if(super.text == null) {
			return decode("");
		}else {
			return decode("") + super.text + "";
		}
	}

	/** Decodes a string constant that is XOR-ed with a five-character key. */
	private static String decode(
			final String s) {
		// Empty input is returned unchanged, because the do-while below would otherwise read
		// chars[0] of an empty array.
		if(s.length() == 0) return s;
		final char[] chars = s.toCharArray();
		int i = 0;

		do {
			final int key;
			switch(i % 5) {
			case 0: key = 43; break;
			case 1: key = 64; break;
			case 2: key = 100; break;
			case 3: key = 26; break;
			default: key = 2; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i ++;
		}while(i < chars.length);

		return new String(chars);
	}

}
