package qlc.postmaster.ber;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A value under an application, context or private tag (implicit tagging):
 * the tag replaces the identifier octet of the inner value. With explicit set
 * the tag is the whole identifier octet; otherwise it is a context tag number
 * and the inner value gives the constructed bit.
 */
public class TaggedValue extends CodecBase {
  private int tag;
  private CodecBase inner = null;
  private boolean explicit;

  public TaggedValue(int tag, CodecBase inner, boolean explicit) {
    this.tag = tag;
    this.inner = inner;
    this.explicit = explicit;
  }

  public void writeTo(Writer writer) throws IOException {
    CharArrayWriter content = new CharArrayWriter();
    inner.writeTo(content);
    char[] b = content.toCharArray();
    if (explicit) {
      writer.write(tag);
    } else {
      writer.write(0x80 | (b[0] & 0x20) | tag);
    }
    writer.write(b, 1, b.length - 1);
  }

  public int getTag() {
    return tag;
  }

  public CodecBase getInner() {
    return inner;
  }

  public int typeCode() {
    return -1;
  }

  public String toString() {
    return "[" + tag + "] " + inner;
  }
}
