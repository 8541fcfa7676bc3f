/*
 * Wraps a text and passes it to LicenseDecoder.buildKey to produce a key. It also holds a static
 * flag that LicenseFileReader flips.
 */
package qlc.postmaster.license;

class LicenseLoader
{
  String text = null;
  /**
   * Flipped by LicenseFileReader.loadLicense; nothing in this class reads it.
   */
  public static boolean flag = false;

  public LicenseLoader(String s)
  {
    this.text = s;
  }

  public String getLicense()
  {
    LicenseDecoder cld = new LicenseDecoder(this.text);
    return cld.buildKey();
  }

  public static void main(String[] args)
  {
    // Needs at least one argument, else ArrayIndexOutOfBoundsException; the computed key is
    // discarded.
    LicenseLoader cll = new LicenseLoader(args[0]);
    cll.getLicense();
  }
}
