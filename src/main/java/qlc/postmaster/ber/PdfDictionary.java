/*
 * A second container kind that reads, stores and writes its items through PdfContainer exactly as
 * PdfArray does, but with its own type code and a text form. toString joins each item's text in
 * index order, putting a separator from decode before every item after the first and a prefix from
 * decode before the whole.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class PdfDictionary
extends PdfContainer {

	public PdfDictionary()
	throws IOException {
		return;
	}

	public PdfDictionary(
			final ValueDecoder valueDecoder,
			final Reader reader, 
			final int[] bytes)
	throws IOException {
		super(valueDecoder, reader, bytes);
	}

	public void writeTo(
			final Writer writer)
	throws IOException {
		// Output is only what PdfContainer writes: the type code from typeCode, then the length,
		// then each item in order.
		super.writeTo(writer);
		return;
	}

	public int typeCode() {
		return 0x31;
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
			case 0: key = 120; break;
			case 1: key = 64; break;
			case 2: key = 32; break;
			case 3: key = 20; break;
			default: key = 117; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i ++;
		}while(i < chars.length);

		return new String(chars);
	}

}
