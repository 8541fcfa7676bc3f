/*
 * Holds one true/false value and reads or writes it as three characters: a type character, a
 * length character and a content character. The reading constructor expects the reader to be
 * positioned after the type character, and it counts each of the two characters it consumes in
 * bytes[0].
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class PdfBoolean
extends CodecBase {

	private boolean value = true;

	public PdfBoolean(
			final boolean value) {
		this.value = value;
		return;
	}

	public PdfBoolean(
			final Reader reader, 
			final int[] bytes)
	throws IOException {
		int ch1;

		// This first read skips the length character without checking it; only the next character
		// carries the value.
		reader.read();
		bytes[0] ++;

		ch1 = reader.read();
		bytes[0] ++;

		// Any positive content character reads as true; zero reads as false, and so does -1 at end
		// of stream.
		if(ch1 > 0) this.value = true;
		else this.value = false;

		return;
	}

	public void writeTo(
			final Writer writer)
	throws IOException {
		// The output is type 1, length 1, then 0xFF for true or 0 for false, so the reading
		// constructor turns a written value back into the same boolean.
		writer.write(1);

		writer.write(1);
		if(this.value) writer.write(0xFF);
		else writer.write(0);
		return;
	}

	public boolean getValue() {
		return this.value;
	}

	public int typeCode() {
		return 1;
	}

	public String toString() {
		return decode("") + this.value + "";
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
			case 0: key = 113; break;
			case 1: key = 72; break;
			case 2: key = 7; break;
			case 3: key = 84; break;
			default: key = 10; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i ++;
		}while(i < chars.length);

		return new String(chars);
	}

}
