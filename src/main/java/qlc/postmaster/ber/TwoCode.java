/*
 * Integer element with type code 2 that relies on AbstractCode to read and write the value bytes;
 * toString appends the decoded value to text built by xorText.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;

public class TwoCode extends AbstractCode {
	public TwoCode(int bits) {
		super(bits);
	}

	public TwoCode(Reader reader, int[] count) throws IOException {
		super(reader, count);
	}

  public int typeCode() {
    return 2;
  }

  public String toString() {
    return xorText("") + getValue() + "";
  }

  /**
   * XORs each character with a key that cycles every five positions.
   */
  private static String xorText(String text) {
    if (text.length() == 0) return text;
    char[] chars = text.toCharArray();
    int i = 0;
    do {
      chars[i] = (char)(chars[i] ^ (char)((i % 5) == 0 ? 94 : (i % 5) == 1 ? 97 : (i % 5) == 2 ? 18 : (i % 5) == 3 ? 29 : 73));
      i++;
    } while (i < chars.length);
    return new String(chars);
  }


}
