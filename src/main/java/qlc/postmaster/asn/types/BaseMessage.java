/*
 * Holds a message as a header counter, body and checksum bytes and an optional trailer, and
 * encodes them as an array in that order. The subclasses share the copy constructor, which
 * deep-copies every part. decode only reads the first element, and prints it when debug output is
 * on.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;
import qlc.postmaster.ber.TenCode;

public class BaseMessage {
  public Counter header = new Counter();
  public byte[] body;
  public byte[] checksum;
  public OctetSequenceList trailer = null;

  public BaseMessage() {
    
  }
  
  /**
   * The source's body and checksum must be non-null, since their lengths size the new arrays.
   */
  public BaseMessage(BaseMessage copyFrom) {
    this.header = new Counter(copyFrom.header);
    this.body = new byte[copyFrom.body.length]; System.arraycopy( copyFrom.body, 0, this.body, 0, copyFrom.body.length );
    this.checksum = new byte[copyFrom.checksum.length]; System.arraycopy( copyFrom.checksum, 0, this.checksum, 0, copyFrom.checksum.length );
    this.trailer = new OctetSequenceList(copyFrom.trailer);
  }
  
  public CodecBase encode() {
    PdfArray data = new PdfArray();
    data.add((TenCode)header.encode());
    data.add(new OctetString(body));
    data.add(new OctetString(checksum));
    // The trailer is appended only when it is set, so the array holds three or four elements.
    if (trailer != null) data.add((TaggedValue)trailer.toSequence());
    return (CodecBase)data;
  }

  public void decode(CodecBase decoded) {
    TenCode code = (TenCode)((PdfArray)decoded).get(0);
    if (PMConf.debugEnabled) System.out.println(unmaskText("") + code.getValue());
  }

    // XORs each character with a repeating five-value key
    private static String unmaskText(String strText) {
      // Empty input returns at once, since the do-while would otherwise index an empty array.
      if (strText.length() == 0) return strText;
      char[] chars = strText.toCharArray();
      int i = 0;
      do {
        // Position i uses key entry i % 5, so position 7 takes the third value.
        switch (i % 5) { case 0: chars[i] ^= (char)107; break; case 1: chars[i] ^= (char)30; break; case 2: chars[i] ^= (char)73; break; case 3: chars[i] ^= (char)109; break; default: chars[i] ^= (char)96; }
        i++;
      } while (i < chars.length);
      return new String(chars);
    }
  
  /**
   * Read by MessageSet: when true, its copy constructor copies every slot and dispatch returns its
   * input unchanged.
   */
  public static boolean enabled = false;
}
