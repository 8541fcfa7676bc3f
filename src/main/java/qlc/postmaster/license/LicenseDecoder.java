/*
 * Derives strings from a text. decodeText shifts each byte of the text by the text's length and
 * folds values that leave range. buildKey assembles a twelve-character key from twelve fixed
 * parts, each passed through two XOR helpers. When PMConf.checked is true it also increments
 * HeaderCollector.counter, which LicenseFileReader.loadLicense then tests.
 */
package qlc.postmaster.license;

import postmaster.client.PMConf;

class LicenseDecoder
{
  String text = null;

  public LicenseDecoder(String s)
  {
    text = s;
  }

  /**
   * Shift equals the text length. With 10 characters, 'x' (120) becomes 130, above 122, so it
   * folds to 130 - 122 + 65 = 73. A shifted value below 32 maps to 90 - n: with length 3, byte 10
   * becomes 13, then 77.
   */
  public String decodeText(int shift)
  {
    int privShift = this.text.length();
    byte[] enc = new byte[privShift];
    enc = this.text.getBytes();
    for (int i = 0; i < privShift; i++)
    {
      int n = enc[i];
      n += privShift;
      if (n > 122) {
        n = n - 122 + 65;
      }
      if (n < 32) {
        n = 90 - n;
      }
      enc[i] = ((byte)n);
    }

    return new String(enc);
  }

  public String buildKey()
  {
    int privShift = this.text.length();
    byte[] enc = new byte[privShift];
    enc = this.text.getBytes();
    for (int i = 0; i < privShift; i++) {
      int n = enc[i];
      n += privShift;
      if (n > 122) {
        n = n - 122 + 65;
      }
      if (n < 32) {
        n = 90 - n;
      }
      enc[i] = ((byte)n);
    }

    // Each part runs through xorScramble, then xorDecrypt. Part n must be at least n characters
    // long for the charAt calls below, or StringIndexOutOfBoundsException is thrown.
    String part1 = new String(xorDecrypt(xorScramble("")));

    String part2 = new String(xorDecrypt(xorScramble("")));
    String part3 = new String(xorDecrypt(xorScramble("")));
    String part4 = new String(xorDecrypt(xorScramble("")));
    String part5 = new String(xorDecrypt(xorScramble("")));
    String part6 = new String(xorDecrypt(xorScramble("")));
    String part7 = new String(xorDecrypt(xorScramble("")));
    String part8 = new String(xorDecrypt(xorScramble("")));
    String part9 = new String(xorDecrypt(xorScramble("")));
    String part10 = new String(xorDecrypt(xorScramble("")));
    String part11 = new String(xorDecrypt(xorScramble("")));
    String part12 = new String(xorDecrypt(xorScramble("")));
    // the key takes the n-th character of the n-th decoded part
    char[] total = new char[12];
    total[0] = part1.charAt(0);
    total[1] = part2.charAt(1);
    total[2] = part3.charAt(2);
    total[3] = part4.charAt(3);
    total[4] = part5.charAt(4);
    total[5] = part6.charAt(5);
    total[6] = part7.charAt(6);
    total[7] = part8.charAt(7);
    total[8] = part9.charAt(8);
    total[9] = part10.charAt(9);
    total[10] = part11.charAt(10);
    total[11] = part12.charAt(11);
    String finalKey = new String(total);
    // Side effect of every call while PMConf.checked is true, and the count is never reset here.
    if (PMConf.checked)
      HeaderCollector.counter += 1;
    return finalKey;
  }

  /**
   * Same position-mod-5 XOR scheme as xorScramble but with other masks; each helper undoes only
   * itself.
   */
  private static String xorDecrypt(String key)
  {
    char[] k = key.toCharArray();

    for (int i = 0; i < k.length; i++) {
      switch (i % 5) {
      case 0:
        k[i] = ((char)(k[i] ^ 0x7F));
        break;
      case 1:
        k[i] = ((char)(k[i] ^ 0x1B));
        break;
      case 2:
        k[i] = ((char)(k[i] ^ 0x38));
        break;
      case 3:
        k[i] = ((char)(k[i] ^ 0x75));
        break;
      default:
        k[i] = ((char)(k[i] ^ 0xC));
      }

    }

    return new String(k);
  }

  private static String xorScramble(String key)
  {
    char[] k = key.toCharArray();

    for (int i = 0; i < k.length; i++) {
      switch (i % 5) {
      case 0:
        k[i] = ((char)(k[i] ^ 0xD));
        break;
      case 1:
        k[i] = ((char)(k[i] ^ 0x4A));
        break;
      case 2:
        k[i] = ((char)(k[i] ^ 0x20));
        break;
      case 3:
        k[i] = ((char)(k[i] ^ 0x6));
        break;
      default:
        k[i] = ((char)(k[i] ^ 0x1B));
      }

    }

    return new String(k);
  }
}
