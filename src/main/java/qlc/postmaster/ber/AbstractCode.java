/*
 * Encodes and decodes a signed integer as a type code, a length and the value's bytes in two's
 * complement, highest byte first, leaving the type code to subclasses. The reading constructor
 * rebuilds the value from a Reader and adds each byte it consumes to count[0]; writeTo emits the
 * shortest byte run whose top bit still shows the sign.
 */
package qlc.postmaster.ber;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

abstract public class AbstractCode extends CodecBase {
	private int bits;

	public AbstractCode(int bits) {
		this.bits = bits;
	}

	/**
	 * A length of zero or less leaves the value at 0. Negative bytes are inverted as they are
	 * shifted in, then bits = -(bits + 1) restores the value, so 0xFF becomes 0x00 and then -1.
	 */
	public AbstractCode(Reader reader, int[] count) throws IOException {
    int len = readLength(reader, count);
    if (len <= 0) {
      return;
    }

    int b = reader.read();
    if (b < 0) {
      throw new EOFException();
    }
    count[0]++;
    // the top bit of the first byte marks a negative value
    boolean negative = (b & 0x80) > 0;

    for (int i = 0; i < len; i++) {
      if (i > 0) {
  		  b = reader.read();
        if (b < 0) {
          throw new EOFException();
        }
        count[0]++;
      }

      if (negative) {
        bits = (bits << 8) + ((b ^ 0xff) & 0xff);
      } else {
        bits = (bits << 8) + (b & 0xff);
      }
    }
    if (negative) {
      bits = (bits+1) * - 1;
    }
	}

	public int getValue() {
		return bits;
	}

	public void writeTo(Writer writer) throws IOException {
    int value = bits;
    int len = 0;
    int offset = 1;
		char[] byteArray = new char[10];
		char[] buffer = new char[10];

    if (bits == 0) {
      len = 1;
      byteArray[offset] = 0;
      buffer[offset] = 0;
      writer.write(typeCode());
      writeLength(writer, len);
      writer.write(buffer, offset, len);
      return;
    }
    if (bits < 0) {
      // For negatives value holds the bitwise complement, so -129 gives 128, whose inverted low
      // byte 0x7F is stored.
      value = bits * -1 - 1;
    }
		while(true) {
			if (bits < 0) {
        byteArray[offset + len] = (char)((value  ^ 0xff) & 0xff);
			} else {
        byteArray[offset + len] = (char)((value) & 0xff);
      }
			value >>= 8;
			len++;
			if(value <= 0) {
				// bytes were collected lowest first, write them highest first
				for(int i = 0; i < len; i++) {
					buffer[offset + len - 1 - i] = byteArray[offset + i];
				}

				// add a leading byte when the top bit would give the wrong sign
				if(bits > 0) {
					if ((buffer[offset] & 0x80) > 0) {
						// Slot 0 was kept free for this pad byte, so 128 is written as 00 80 and
						// -129 as FF 7F.
						offset = 0;
						buffer[offset] = 0;
						len++;
					}
				} else if ((buffer[offset] & 0x80) == 0) {
					offset = 0;
					buffer[offset] = 0xff;
					len++;
				}
				break;
			}
		}
		writer.write(typeCode());
		writeLength(writer, len);
		writer.write(buffer, offset, len);
	}

  abstract public int typeCode() ;

  abstract public String toString();

}
