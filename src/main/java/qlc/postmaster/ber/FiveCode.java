/*
 * Represents an element with no content under type code 5: writeTo emits the type byte and a zero
 * length itself, and the reading constructor consumes only the length.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class FiveCode extends CodecBase {

	public FiveCode() {

	}

	public FiveCode(Reader reader, int[] count) throws IOException {
		readLength(reader, count);
	}

	public void writeTo(Writer writer) throws IOException {
		char[] bytes = new char[2];
		bytes[0] = (char)5;
		bytes[1] = (char)0;
		writer.write(bytes);
	}

  public int typeCode() {
    return 5;
  }

  public String toString() {
    return xorText("");
  }

  /**
   * XORs each character with a key picked by its position modulo five; empty input comes back
   * unchanged.
   */
  private static String xorText(String text) {
    if (text.length() == 0) return text;
    char[] chars = text.toCharArray();
    int i = 0;
    do {
      chars[i] = (char)(chars[i] ^ (char)((i % 5) == 0 ? 32 : (i % 5) == 1 ? 99 : (i % 5) == 2 ? 48 : (i % 5) == 3 ? 19 : 124));
      i++;
    } while (i < chars.length);
    return new String(chars);
  }


}
