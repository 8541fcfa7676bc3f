/*
 * Wraps a single inner CodecBase and forwards writing to it, so the wrapper adds nothing of its
 * own to the encoding. The reading constructor decodes exactly one value through the ValueDecoder,
 * and getInner exposes that value.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class PdfWrapper
extends CodecBase {

	private CodecBase v = null;

	public PdfWrapper(
			final CodecBase v) {
		this.v = v;
		return;
	}

	public PdfWrapper(
			final ValueDecoder valueDecoder,
			final Reader reader, 
			final int[] bytes)
	throws IOException {

		// The caller's bytes array is passed straight through, so whatever the inner value
		// consumes is counted there directly.
		this.v = decode(valueDecoder, reader, bytes);

		return;
	}

	public void writeTo(
			final Writer writer)
	throws IOException {
		this.v.writeTo(writer);
	}

	public CodecBase getInner() {
		return this.v;
	}

	public int typeCode() {
		// writeTo never emits this code; only the inner value's own type code reaches the output.
		return -2;
	}

	public String toString() {
		// Java string concatenation shows a null inner value as "null" rather than throwing.
		return decode("") + this.v + "";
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
			case 0: key = 42; break;
			case 1: key = 31; break;
			case 2: key = 16; break;
			case 3: key = 109; break;
			default: key = 66; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i ++;
		}while(i < chars.length);

		return new String(chars);
	}

}
