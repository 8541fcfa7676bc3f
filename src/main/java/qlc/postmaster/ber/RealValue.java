/*
 * Holds a floating-point value under type code 9. The reading constructor takes a length, then a
 * first content octet that either marks an infinity or, with bit 8 set, packs sign, base, scale
 * factor and exponent size into its bits; exponent and mantissa are then read through inherited
 * helpers. When mode is 0, writeTo emits only zero and the two infinities.
 */
package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class RealValue
  extends CodecBase
{
  public static final float POSITIVE_INFINITY = (1.0F / 0.0F);
  public static final float NEGATIVE_INFINITY = (-1.0F / 0.0F);

  private float value = 0.0F;

  public RealValue(float value) {
    this.value = value;
  }

  /**
   * offset[0] is advanced by one for each octet read directly here.
   */
  public RealValue(Reader in, int[] offset) throws IOException {
    int len = readLength(in, offset);
    if (len == 0) { this.value = 0.0F; return; }
    int b = in.read();
    offset[0] += 1;
    if (b == 64) { this.value = (1.0F / 0.0F); return; }
    else if (b == 65) { this.value = (-1.0F / 0.0F); return; }

    // bit 8 clear: not a binary encoding
    if ((b & 0x80) <= 0) {
      throw new IOException(unscramble(""));
    }
    int sign = ((b & 0x40) > 0) ? -1 : 1;

    int base;
    // Bits 6 and 5 pick the base: 00 gives 2, 01 gives 8, 10 gives 16.
    if ((b & 0x20) > 0)
      base = (((b & 0x10) > 0) ? 0 : 16);
    else
      base = (((b & 0x10) > 0) ? 8 : 2);

    int n1;
    if ((b & 0x8) > 0)
      n1 = (((b & 0x4) > 0) ? 3 : 2);
    else {
      n1 = ((b & 0x4) > 0) ? 1 : 0;
    }
    int x;
    int n2;
    // Bits 2 and 1 give the exponent length: 00 is 1 octet, 01 is 2, 10 is 3, 11 reads it from the
    // next octet.
    if ((b & 0x2) > 0) {
      if ((b & 0x1) > 0) {
        x = in.read();
        offset[0] += 1;
      } else {
        x = 3;
      }
      n2 = readExponent(in, offset, x);
    } else {
      x = (b & 0x1) > 0 ? 2 : 1;
      n2 = readExponent(in, offset, x);
    }

    // Mantissa takes the remaining content; for example len 5 with a 1-octet exponent leaves 3
    // octets.
    int n = len - 1 - x;

    long m = readMantissa(in, offset, n);

    // For example, sign 1, m 3, n1 1, base 2 and n2 2 give 3*2*4 = 24.
    double useBase = Math.pow(2.0D, n1);
    this.value = (float)(int)(sign * m * useBase) * (float)Math.pow(base, n2);
  }

  public void writeTo(Writer out) throws IOException
  {
    if (mode == 0)
    {
      if (this.value == 0.0F) {
        out.write(9); out.write(0); return; } if (this.value == (1.0F / 0.0F))
      {
        out.write(9); out.write(1); out.write(64); return;
      }if (this.value == (-1.0F / 0.0F))
      {
        out.write(9); out.write(1); out.write(65);
      }
    }
  }

  public int typeCode() {
    return 9;
  }

  public String toString() {
    return new StringBuffer().append(unscramble("")).append(this.value).append("").toString();
  }

  private static String unscramble(String arg) {
    char[] dbuf = arg.toCharArray();
    for (int i = 0; i < dbuf.length; i++) {
      int x = 0;
      switch (i % 5) {
      case 0:
        x = 82; break;
      case 1:
        x = 18; break;
      case 2:
        x = 16; break;
      case 3:
        x = 14; break;
      case 4:
        x = 10; break;
      }

      dbuf[i] = (char)(dbuf[i] ^ x);
    }
    return new String(dbuf);
  }
}
