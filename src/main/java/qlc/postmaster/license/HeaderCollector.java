package qlc.postmaster.license;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the licence files: LicenseFileReader decrypts each file with the
 * key LicenseDecoder builds (twelve characters), and the text of the first file
 * is the key of the second. Blowfish, whose keys may be of that length.
 */
class HeaderCollector
{
  /** Counts the keys built while PMConf.checked is set (LicenseDecoder). */
  public static int counter = 0;

  public byte[] decrypt(byte[] data, String key)
    throws Exception
  {
    Cipher cipher = Cipher.getInstance("Blowfish");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "Blowfish"));
    return cipher.doFinal(data);
  }
}
