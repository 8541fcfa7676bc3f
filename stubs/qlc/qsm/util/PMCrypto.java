// Stand-in for the QSM host's qlc.qsm.util.PMCrypto (no registry serves the host program).
// Written from the callers: reversible encryption of stored passwords (AES with the stand-in's own key, Base64
// text).
package qlc.qsm.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PMCrypto
{
  private static SecretKeySpec key () throws GeneralSecurityException
  {
    byte[] k = MessageDigest.getInstance ("SHA-256").digest ("qlc.qsm.util.PMCrypto".getBytes (StandardCharsets.UTF_8));
    return new SecretKeySpec (Arrays.copyOf (k, 16), "AES");
  }

  /** @return the Base64 text of the encrypted UTF-8 bytes of the text (null counts as "") */
  public static char[] encrypt (String text)
  {
    try
    {
      Cipher c = Cipher.getInstance ("AES/ECB/PKCS5Padding");
      c.init (Cipher.ENCRYPT_MODE, key ());
      byte[] out = c.doFinal ((text == null ? "" : text).getBytes (StandardCharsets.UTF_8));
      return Base64.getEncoder ().encodeToString (out).toCharArray ();
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException (e);
    }
  }

  /** @throws IllegalArgumentException when the text is not something encrypt() made */
  public static char[] decrypt (String text)
  {
    try
    {
      Cipher c = Cipher.getInstance ("AES/ECB/PKCS5Padding");
      c.init (Cipher.DECRYPT_MODE, key ());
      byte[] out = c.doFinal (Base64.getDecoder ().decode (text.trim ()));
      return new String (out, StandardCharsets.UTF_8).toCharArray ();
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalArgumentException (e);
    }
  }
}
