/*
 * Represents an ordered container value whose reading, storage and writing of items all come from
 * PdfContainer; this class supplies only its type code and a text form. toString joins each item's
 * own text in index order, putting a separator from decode before every item after the first and a
 * prefix from decode before the whole.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;

public class PdfArray
extends PdfContainer {

	public PdfArray() {
		return;
	}

	/**
	 * Reading is delegated to PdfContainer, which consumes the length and the nested values and
	 * adds the consumed count to bytes[0].
	 */
	public PdfArray(
			final ValueDecoder valueDecoder,
			final Reader reader, 
			final int[] bytes)
	throws IOException {
		super(valueDecoder, reader, bytes);
	}

	public int typeCode() {
		// PdfContainer.writeTo writes this value as the first character of the encoding.
		return 0x30;
	}

	public String toString() {
		int i;
		String s;

		s = "";
		for(i = 0; i < super.size(); i ++) {
			if(i != 0) s += decode("");
			s += super.get(i).toString();
		}
		s = decode("") + s + "";

		return s;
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
			case 0: key = 24; break;
			case 1: key = 35; break;
			case 2: key = 44; break;
			case 3: key = 76; break;
			default: key = 60; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i ++;
		}while(i < chars.length);

		return new String(chars);
	}

}
