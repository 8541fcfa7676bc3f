/*
 * Recovers a license string in two decryption stages. A key from LicenseLoader decrypts the first
 * file's bytes through HeaderCollector.decrypt, and that result becomes the key for the second
 * file. loadLicense keeps both files' contents as text, which decryptBoth reads for lengths, so
 * decryptBoth throws NullPointerException unless loadLicense succeeded first. If
 * HeaderCollector.counter is non-zero at the end, loadLicense flips LicenseLoader.flag.
 */
package qlc.postmaster.license;

import java.io.File;
import java.io.FileInputStream;

public class LicenseFileReader
{
  private String firstFileText = null;
  private String secondFileText = null;

  public String loadLicense()
    throws Exception
  {
    // The file names and key text come from xorWithKey applied first, then xorUnscramble on its
    // result.
    LicenseLoader cll = new LicenseLoader(xorUnscramble(xorWithKey("")));
    String license = cll.getLicense();

    byte[] encryptedBytes = null;
    byte[] cryptext = null;

    HeaderCollector chk = new HeaderCollector();

    File file = new File(xorUnscramble(xorWithKey("")));

    // Buffer sized from File.length; the int cast assumes the file is under 2 GB.
    cryptext = new byte[(int)file.length()];

    FileInputStream fis = new FileInputStream(file);
    fis.read(cryptext);
    fis.close();

    // Kept only for its length in decryptBoth; new String uses the default charset.
    this.firstFileText = new String(cryptext);

    // This result is the key for the second file, so the two files must be read in this order.
    encryptedBytes = chk.decrypt(cryptext, license);

    license = new String(encryptedBytes);

    file = new File(xorUnscramble(xorWithKey("")));

    cryptext = new byte[(int)file.length()];

    fis = new FileInputStream(file);
    fis.read(cryptext);
    fis.close();

    this.secondFileText = new String(cryptext);

    encryptedBytes = chk.decrypt(cryptext, license);

    license = new String(encryptedBytes);

    // The counter rises only in LicenseDecoder.buildKey when PMConf.checked is true.
    if (HeaderCollector.counter != 0) {
      LicenseLoader.flag = (!LicenseLoader.flag);
    }

    return license;
  }

  public String decryptBoth(int i) throws Exception
  {
    LicenseLoader cll = new LicenseLoader(xorUnscramble(xorWithKey("")));
    String license = cll.getLicense();

    byte[] encryptedBytes = null;

    HeaderCollector chk = new HeaderCollector();
    encryptedBytes = chk.decrypt(new byte[this.firstFileText.length()], license);
    license = new String(encryptedBytes);

    encryptedBytes = chk.decrypt(new byte[this.secondFileText.length()], license);

    license = new String(encryptedBytes);

    return license;
  }

  /**
   * Prints a label and the recovered license, or the exception if any step throws.
   */
  public static void main(String[] args)
  {
    try
    {
      LicenseFileReader clfr = new LicenseFileReader();
      String license = clfr.loadLicense();

      System.out.println(xorUnscramble(xorWithKey("")) + license);
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Five-mask XOR by index mod 5, self-inverse like xorWithKey but with different masks.
   */
  private static String xorUnscramble(String key)
  {
    char[] k = key.toCharArray();

    for (int i = 0; i < k.length; i++) {
      switch (i % 5) {
      case 0:
        k[i] = ((char)(k[i] ^ 0x61));
        break;
      case 1:
        k[i] = ((char)(k[i] ^ 0x3C));
        break;
      case 2:
        k[i] = ((char)(k[i] ^ 0x52));
        break;
      case 3:
        k[i] = ((char)(k[i] ^ 0x18));
        break;
      default:
        k[i] = ((char)(k[i] ^ 0x4E));
      }

    }

    return new String(k);
  }

  private static String xorWithKey(String key)
  {
    char[] k = key.toCharArray();

    for (int i = 0; i < k.length; i++) {
      switch (i % 5) {
      case 0:
        k[i] = ((char)(k[i] ^ 0x30));
        break;
      case 1:
        k[i] = ((char)(k[i] ^ 0x3F));
        break;
      case 2:
        k[i] = ((char)(k[i] ^ 0xB));
        break;
      case 3:
        k[i] = ((char)(k[i] ^ 0x29));
        break;
      default:
        k[i] = ((char)(k[i] ^ 0x3F));
      }

    }

    return new String(k);
  }
}
