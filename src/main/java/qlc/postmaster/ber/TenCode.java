/*
 * Integer element with type code 10 that relies on AbstractCode to read and write the value bytes;
 * toString appends the decoded value to text built by xorText.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;

public class TenCode extends AbstractCode {
	public TenCode(int bits) {
		super(bits);
	}

	public TenCode(Reader reader, int[] count) throws IOException {
		super(reader, count);
	}

  public int typeCode() {
    return 10;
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
      chars[i] = (char)(chars[i] ^ (char)((i % 5) == 0 ? 10 : (i % 5) == 1 ? 101 : (i % 5) == 2 ? 78 : (i % 5) == 3 ? 114 : 53));
      i++;
    } while (i < chars.length);
    return new String(chars);
  }


}
