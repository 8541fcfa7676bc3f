/*
 * Holds a sequence of non-negative integers under type code 6, where the first two values share
 * one group and every group is written base 128. Reading takes the length, then pulls groups until
 * that many bytes are used; writing builds the content in memory first so its length can be
 * written ahead of it.
 */
package qlc.postmaster.ber;

import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.Vector;

public class GroupCode extends CodecBase {
	private int[] values = null;

	public GroupCode(int[] values) {
		this.values = new int[values.length];
		System.arraycopy(values, 0, this.values, 0, values.length);
	}

  /**
   * Each token goes through Integer.parseInt, so a non-numeric token throws NumberFormatException.
   */
  public GroupCode(String text) {
    StringTokenizer stokens = new StringTokenizer(text, "");
    this.values = new int[stokens.countTokens()];

    for (int i = 0; i < values.length; i++) {
      values[i] = Integer.parseInt(stokens.nextToken());
    }
  }

	public GroupCode(Reader reader, int[] count) throws IOException {
		int len = readLength(reader, count);
		// Content bytes are added to the caller's count up front; readGroup counts into its own
		// readCount, which only tracks how much of len is left.
		count[0] += len;

		int[] readCount = new int[1];
		Vector vals = new Vector(10);
	 	readCount[0] = 0;
    int b = readGroup(reader, readCount);
		len -= readCount[0];
    // the first group holds the first two values as first * 40 + second
    if (b < 40) {
    	vals.addElement(new Integer(0));
    } else if (b < 80) {
    	vals.addElement(new Integer(1));
    } else {
    	vals.addElement(new Integer(2));
    }
    // The second value is the group minus 40 times the first: a group of 43 gives 1 and 3, and any
    // group from 80 upward gives 2 and the remainder.
    vals.addElement(new Integer(b - ((Integer)vals.elementAt(vals.size() - 1)).intValue() * 40));
		while (len > 0) {
      readCount[0] = 0;
			b = readGroup(reader, readCount);
			len -= readCount[0];
			vals.addElement(new Integer(b));

		}

		this.values = new int[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			this.values[i] = ((Integer)vals.elementAt(i)).intValue();
		}

	}

	public void writeTo(Writer writer) throws IOException {
		writer.write(6);
		CharArrayWriter gw = new CharArrayWriter();
		// Needs at least two values; the values 1, 3, 6 give the groups 43 and 6.
		writeGroups(gw, values[0] * 40 + values[1]);
		for (int i = 2; i < values.length; i++) {
			writeGroups(gw, values[i]);
		}
		char[] gbs = gw.toCharArray();
		writeLength(writer, gbs.length);
		writer.write(gbs);
	}

	// Reads one group number, seven bits per byte while the top bit is set
	private int readGroup(Reader reader, int[] counter) throws IOException {
		int num = 0;

		while(true) {
			int i = reader.read();
			if (i < 0) {
				throw new EOFException();
			}
			counter[0]++;

      // For bytes 0x86 0x48 this gives 6 << 7 | 0x48 = 840.
      num= (num<<7) | (i & 0x7f);
			if((i & 0x80) <= 0) {
        break;
      }
	 	}
		return num;
	}

	// Writes one group number
	private void writeGroups(Writer writer, int val) throws IOException {

	 	CharArrayWriter gw = new CharArrayWriter();

	 	// Pieces are collected lowest first; the loop below writes them highest first with the top
	 	// bit set on all but the last, so 840 becomes 0x86 0x48 and 0 a single zero byte.
	 	do {
	 		gw.write(val & 0x7f);
	 		val >>= 7;
	 	} while (val > 0);
	 	char[] gbs = gw.toCharArray();
	 	for (int i = gbs.length - 1; i > 0; i--) {
	 		writer.write(gbs[i] | 0x80);
	 	}
		writer.write(gbs[0]);

	}

	/**
	 * Returns the internal array itself, so changes to it alter this object.
	 */
	public int[] getValues() {
		return values;
	}

  public int typeCode() {
    return 6;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("");
    if (values == null) return xorText("");

    for (int i = 0; i < values.length; i++) {
      if (i != 0) {
        sb.append(" ");
      }
      sb.append(values[i]);
    }
    return xorText("") + sb.toString() + "";
  }

  private static String xorText(String text) {
    if (text.length() == 0) return text;
    char[] chars = text.toCharArray();
    int i = 0;
    do {
      chars[i] = (char)(chars[i] ^ (char)((i % 5) == 0 ? 82 : (i % 5) == 1 ? 127 : (i % 5) == 2 ? 94 : (i % 5) == 3 ? 127 : 127));
      i++;
    } while (i < chars.length);
    return new String(chars);
  }


}
