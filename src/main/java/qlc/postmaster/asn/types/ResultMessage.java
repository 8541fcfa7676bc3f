/*
 * Result message whose encoding wraps the base array in tag 101. Its decode unwraps that tag
 * before the base decode reads the array.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.TaggedValue;

public class ResultMessage extends BaseMessage {
  public ResultMessage() {
    
  }
  
  public ResultMessage(ResultMessage copyFrom) {
    super(copyFrom);
  }

  public CodecBase encode() {
    PdfArray data = (PdfArray)super.encode();
    // With tag 101, dispatch's low-five-bit check gives 101 & 31 = 5, TYPE_EXECUTE, which routes
    // it back to the result slot.
    return new TaggedValue(101, data, true);
  }

  public void decode(CodecBase decoded) {
    if (PMConf.debugEnabled) System.out.println(unmaskText2(""));
    // Input must be a TaggedValue, the form encode produces.
    super.decode(((TaggedValue)decoded).getInner());
  }

    // XORs each character with a repeating five-value key
    private static String unmaskText2(String strText) {
      if (strText.length() == 0) return strText;
      char[] chars = strText.toCharArray();
      int i = 0;
      do {
        switch (i % 5) { case 0: chars[i] ^= (char)3; break; case 1: chars[i] ^= (char)5; break; case 2: chars[i] ^= (char)31; break; case 3: chars[i] ^= (char)20; break; default: chars[i] ^= (char)57; }
        i++;
      } while (i < chars.length);
      return new String(chars);
    }
  
}
