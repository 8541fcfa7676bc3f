package qlc.postmaster.ber;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * The base of every BER value: the length forms, the tag dispatch that
 * builds the matching value from the input, and the helpers the values share.
 * Readers and writers carry one byte per char.
 */
abstract public class CodecBase {
  public static int mode = 0;
  public static int state = 0;

  /**
   * Reads a BER length: short form, long form or indefinite (returned as -1).
   * The bytes read are added to count[0].
   */
  public static int readLength(Reader in, int[] count) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException();
    }
    count[0]++;
    if (b < 0x80) {
      return b;
    }
    if (b == 0x80) {
      return -1;
    }
    int n = b & 0x7f;
    if (n > 4) {
      throw new IOException("invalid length: " + n + " length bytes");
    }
    // the long form: n bytes, unsigned, read as the mantissa of a binary REAL
    int len = (int) readMantissa(in, count, n);
    if (len < 0) {
      throw new IOException("invalid length: " + len);
    }
    return len;
  }

  /** Writes a definite length, in the short form below 128, else in the long form. */
  public static void writeLength(Writer out, int len) throws IOException {
    if (len < 0x80) {
      out.write(len);
      return;
    }
    int n = 0;
    for (int v = len; v > 0; v >>= 8) {
      n++;
    }
    out.write(0x80 | n);
    for (int i = n - 1; i >= 0; i--) {
      out.write((len >> (i * 8)) & 0xff);
    }
  }

  /**
   * Reads one value (tag, length and contents) and builds the matching ber value.
   * Returns null for the end-of-contents marker of an indefinite length value.
   */
  public static CodecBase decode(ValueDecoder decoder, Reader in, int[] count) throws IOException {
    int tag = in.read();
    if (tag < 0) {
      throw new EOFException();
    }
    count[0]++;
    if (tag == 0) {
      readLength(in, count);
      return null;
    }
    // application, context and private tags: the contents keep their own form
    if ((tag & 0xc0) != 0) {
      if ((tag & 0x20) != 0) {
        return new TaggedValue(tag, new PdfArray(decoder, in, count), true);
      }
      return new TaggedValue(tag, new OctetString(in, count), true);
    }
    switch (tag) {
      case 0x01: return new PdfBoolean(in, count);
      case 0x02: return new TwoCode(in, count);
      case 0x03: return new BitStringNode(in, count);
      case 0x23: return new BitStringNode(decoder, in, count);
      case 0x04: return new OctetString(in, count);
      case 0x24: return new OctetString(decoder, in, count);
      case 0x05: return new FiveCode(in, count);
      case 0x06: return new GroupCode(in, count);
      case 0x09: return new RealValue(in, count);
      case 0x0a: return new TenCode(in, count);
      case 0x12: return new PdfHexString(in, count);
      case 0x32: return new PdfHexString(decoder, in, count);
      case 0x13: return new PdfLiteralString(in, count);
      case 0x33: return new PdfLiteralString(decoder, in, count);
      case 0x1a: return new PdfTextString(in, count);
      case 0x3a: return new PdfTextString(decoder, in, count);
      case 0x30: return new PdfArray(decoder, in, count);
      case 0x31: return new PdfDictionary(decoder, in, count);
    }
    throw new IOException("unknown tag: " + tag);
  }

  /** The byte as two hex digits. */
  public static String hexOf(byte b) {
    String hex = Integer.toHexString(b & 0xff);
    return (hex.length() < 2) ? "0" + hex : hex;
  }

  /** Reads the exponent of a binary REAL: len bytes, two's complement. */
  static int readExponent(Reader in, int[] count, int len) throws IOException {
    int value = 0;
    for (int i = 0; i < len; i++) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException();
      }
      count[0]++;
      if ((i == 0) && ((b & 0x80) != 0)) {
        value = -1;
      }
      value = (value << 8) | b;
    }
    return value;
  }

  /** Reads the mantissa of a binary REAL: len bytes, unsigned. */
  static long readMantissa(Reader in, int[] count, int len) throws IOException {
    long value = 0;
    for (int i = 0; i < len; i++) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException();
      }
      count[0]++;
      value = (value << 8) | b;
    }
    return value;
  }

  abstract public void writeTo(Writer writer) throws IOException;

  abstract public int typeCode();
}
