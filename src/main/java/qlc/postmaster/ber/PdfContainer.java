/*
 * Base for values that hold an ordered list of nested CodecBase items. The items are decoded from
 * a reader through a ValueDecoder and written back as a type character, a length and the joined
 * item encodings. Subclasses choose the type code and the text form, while add, size and get give
 * indexed access in insertion order.
 */
package qlc.postmaster.ber;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public
abstract
class PdfContainer
extends CodecBase {

	private java.util.Vector items = new java.util.Vector();

	public PdfContainer() {
		return;
	}

	public PdfContainer(
			final ValueDecoder valueDecoder,
			final Reader reader, 
			final int[] bytes)
	throws IOException {
		int m;
		int n;
		final int[] fields = new int[1];
		CodecBase a;

		// A length of -1 means items are read until decode returns null. Any other length is added
		// to bytes[0] at once and is then used as a countdown.
		m = readLength(reader, bytes);
		if(m == -1) {
			// length -1: read values until none is left
			for(; ; ) {
				// fields is reset before each decode so that it holds only the characters consumed
				// by that one item.
				fields[0] = 0;
				a = decode(valueDecoder, reader, fields);
				bytes[0] += fields[0];
				if(a != null) this.add(a);
				if(a == null) break;
			}
		}else {
			bytes[0] += m;
		}

		// The countdown drops by what each item consumed and stops at zero or below. For example,
		// m = 6 with items of 4 and 2 gives n = 2 and then 0. With -1 this loop is skipped.
		n = m;

		for(; ; ) {
			if(n <= 0) break;
			fields[0] = 0;
			a = decode(valueDecoder, reader, fields);
			this.add(a);
			n -= fields[0];
		}
	}

	public void writeTo(
			final Writer writer)
	throws IOException {

		writer.write(this.typeCode());
		// Items go into a buffer first because their total length must be written before their
		// content.
		final CharArrayWriter items = new CharArrayWriter();
		for(int i = 0; i < this.size(); i ++) {
			this.get(i).writeTo(items);
		}
		final char[] b = items.toCharArray();
		writeLength(writer, b.length);
		writer.write(b);

		return;
	}

	public void add(
			final CodecBase item) {
		this.items.addElement(item);
	}

	public int size() {
		return this.items.size();
	}

	public CodecBase get(
			final int item) {
		return (CodecBase)this.items.elementAt(item);
	}

	public	abstract int typeCode();

	public	abstract String toString();

}
