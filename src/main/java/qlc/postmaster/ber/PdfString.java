/*
 * Base for string values that holds the text and converts it to and from bytes using a charset
 * name obtained from decode. There are two reading paths. One reads a length and then that many
 * raw characters; the other reads a length and joins the text of nested PdfString values returned
 * by a ValueDecoder. writeTo emits the type code, the byte length and one character per encoded
 * byte.
 */
package qlc.postmaster.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public
abstract
class PdfString
extends CodecBase {

	/**
	 * Text stays null until content is given or read; subclasses test for null in toString.
	 */
	protected String text = null;
	/**
	 * Holds the encoded bytes from the latest writeTo call.
	 */
	private byte[] buf;

	public PdfString() {
		return;
	}

	public PdfString(
			final String text) {
		this.text = text;
		return;
	}

	public PdfString(
			final byte[] buf) {
		try {
			this.text = new String(buf, decode(""));
		}catch(Throwable ex){
			// decoding failures leave the text unset
		}
	}

	public PdfString(
			final ValueDecoder valueDecoder,
			final Reader reader, 
			final int[] bytes)
	throws IOException {
		final int[] fields = new int[1];
		CodecBase a;
		int m;
		int n;

		m = readLength(reader, bytes);
		if(m == -1) {
			// length -1: read values until none is left
			for(; ; ) {
				fields[0] = 0;
				a = decode(valueDecoder, reader, fields);
				bytes[0] += fields[0];
				if(a != null) {
					// Each nested value is cast to PdfString, so the decoder must return string
					// values here, and their texts are appended in reading order.
					String s = ((PdfString)a).getText();
					if(this.text == null) this.text = s;
					else this.text += s;
				}
				if(a == null) break;
			}
		}else {
			bytes[0] += m;
		}

		// With a known length the countdown drops by what each nested value consumed, as in
		// PdfContainer; for -1 it is already non-positive and the loop is skipped.
		n = m;

		for(; ; ) {
			if(n <= 0) break;
			fields[0] = 0;
			a = decode(valueDecoder, reader, fields);
			if(a != null) {
				final String content = ((PdfString)a).getText();
				if(this.text == null) {
					this.text = content;
				}else {
					this.text += content;
				}
			}
			n -= fields[0];
		}

	}

	public PdfString(
			final Reader reader,
			final int[] bytes)
	throws IOException {
		byte[] buf;
		int ch;
		int length;

		length = readLength(reader, bytes);

		// A zero or negative length leaves text null and reads no content.
		if(length <= 0) return;
		final ByteArrayOutputStream content = new ByteArrayOutputStream();

		for(int i = 0; i < length; i ++) {
			ch = reader.read();
			if(ch == -1) break;
			// ByteArrayOutputStream keeps only the low eight bits of each character read, so each
			// character becomes one byte.
			content.write(ch);
		}
		buf = content.toByteArray();

		bytes[0] += length;

		try {
			this.text = new String(buf, decode(""));
		}catch(Throwable ex){
			// decoding failures leave the text unset
		}

	}

	public void writeTo(
			final Writer writer)
	throws IOException {
		writer.write(this.typeCode());

		if(this.text == null) {
			// Null text is written as an empty value: length 0 and no content characters.
			writeLength(writer, 0);
			return;
		}else {
			try {
				this.buf = this.text.getBytes(decode(""));
				writeLength(writer, this.buf.length);
			}catch(Throwable ex){
				// encoding failures are ignored
			}
		}

		// One character per byte keeps the written content length equal to the byte count just
		// given to writeLength.
		final char[] ch = new char[this.buf.length];

		for(int i = 0; i < this.buf.length; i ++) {
			ch[i] = (char)this.buf[i];
		}

		writer.write(ch, 0, ch.length);

		return;
	}

	public String getText() {
		return this.text;
	}

	public	abstract int typeCode();

	public	abstract String toString();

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
			case 0: key = 10; break;
			case 1: key = 17; break;
			case 2: key = 68; break;
			case 3: key = 33; break;
			default: key = 30; break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i ++;
		}while(i < chars.length);

		return new String(chars);
	}

}
