// Stand-in for the QSM host's qlc.qsm.util.Utils (no registry serves the host program).
// Written from the callers: text, address, date and stream helpers.
package qlc.qsm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class Utils
{
  /** the place in a message text where replaceMessageString puts its value */
  public static final String PLACEHOLDER = "{0}";

  public Utils ()
  {
  }

  /** the message with every "{0}" replaced by the value */
  public static String replaceMessageString (String message, String value)
  {
    return replaceString (message, PLACEHOLDER, value);
  }

  /** every occurrence of find replaced by replacement (no patterns) */
  public static String replaceString (String text, String find, String replacement)
  {
    if (text == null || find == null || find.length () == 0)
      return text;
    StringBuilder sb = new StringBuilder ();
    int from = 0, at;
    while ((at = text.indexOf (find, from)) >= 0)
    {
      sb.append (text, from, at).append (replacement);
      from = at + find.length ();
    }
    return sb.append (text.substring (from)).toString ();
  }

  /** the n-th (from 1) token of the text between any of the separator characters; "" when there is none */
  public static String getToken (String text, String separators, int n)
  {
    StringTokenizer st = new StringTokenizer (text, separators);
    for (int i = 1; st.hasMoreTokens (); i++)
    {
      String t = st.nextToken ();
      if (i == n)
        return t;
    }
    return "";
  }

  /** the text cut at every occurrence of the separator (no patterns); the whole text when it is empty */
  public static String[] split (String text, String separator)
  {
    if (text == null)
      return new String[0];
    if (separator == null || separator.length () == 0)
      return new String[] { text };
    Vector<String> parts = new Vector<String> ();
    int from = 0, at;
    while ((at = text.indexOf (separator, from)) >= 0)
    {
      parts.addElement (text.substring (from, at));
      from = at + separator.length ();
    }
    parts.addElement (text.substring (from));
    return parts.toArray (new String[0]);
  }

  public static void copyStream (InputStream in, OutputStream out) throws IOException
  {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read (buf)) > 0)
      out.write (buf, 0, n);
    out.flush ();
  }

  public static void copyStream (Reader in, Writer out) throws IOException
  {
    char[] buf = new char[8192];
    int n;
    while ((n = in.read (buf)) > 0)
      out.write (buf, 0, n);
    out.flush ();
  }

  /** the text with HTML's special characters escaped and line ends as <br> */
  public static String generateHTMLFormattedString (String text)
  {
    if (text == null)
      return "";
    StringBuilder sb = new StringBuilder ();
    for (int i = 0; i < text.length (); i++)
    {
      char c = text.charAt (i);
      switch (c)
      {
        case '&': sb.append ("&amp;"); break;
        case '<': sb.append ("&lt;"); break;
        case '>': sb.append ("&gt;"); break;
        case '"': sb.append ("&quot;"); break;
        case '\r': break;
        case '\n': sb.append ("<br>"); break;
        default: sb.append (c);
      }
    }
    return sb.toString ();
  }

  /** the part before '@' (the whole address when there is none) */
  public static String getLoginFromEmail (String email)
  {
    int at = email.indexOf ('@');
    return (at < 0) ? email : email.substring (0, at);
  }

  /** the part after the last '@'; "" when there is none */
  public static String getDomainFromEmail (String email)
  {
    int at = email.lastIndexOf ('@');
    return (at < 0) ? "" : email.substring (at + 1);
  }

  /** day, month and time, e.g. "Mon 05 Jan 14:30" (callers add the year) */
  public static String getDisplayDateString (Date date)
  {
    if (date == null)
      return "";
    return new SimpleDateFormat ("EEE dd MMM HH:mm").format (date);
  }

  public static String getFormattedSize (int size)
  {
    return getFormattedSize ((long) size);
  }

  /** bytes as "n B", "n KB" or "n.n MB" */
  public static String getFormattedSize (long size)
  {
    if (size < 1024)
      return size + " B";
    if (size < 1024L * 1024L)
      return (size / 1024) + " KB";
    return (size / (1024L * 1024L)) + "." + ((size % (1024L * 1024L)) * 10 / (1024L * 1024L)) + " MB";
  }

  /** now as yyyyMMddHHmmssSSS */
  public static String getTimeStamp ()
  {
    return new SimpleDateFormat ("yyyyMMddHHmmssSSS").format (new Date ());
  }

  public static Calendar getCurrentTime ()
  {
    return new GregorianCalendar ();
  }

  /** lower-case hex of the bytes */
  public static String digestToString (byte[] digest)
  {
    StringBuilder sb = new StringBuilder ();
    for (int i = 0; i < digest.length; i++)
    {
      sb.append (Character.forDigit ((digest[i] >> 4) & 0xf, 16));
      sb.append (Character.forDigit (digest[i] & 0xf, 16));
    }
    return sb.toString ();
  }

  /** a user name fit to be a file name: every character other than letters, digits, '.', '-', '_', '@' becomes '_' */
  public static String sanitiseUserName (String name)
  {
    if (name == null)
      return null;
    StringBuilder sb = new StringBuilder ();
    for (int i = 0; i < name.length (); i++)
    {
      char c = name.charAt (i);
      sb.append ((Character.isLetterOrDigit (c) || c == '.' || c == '-' || c == '_' || c == '@') ? c : '_');
    }
    return sb.toString ();
  }

  /** the pairs "key=value&key=value" in the value of the named cookie; empty when there is no such cookie */
  public static Hashtable getCookieInHash (HttpServletRequest req, String name)
  {
    Hashtable<String, String> h = new Hashtable<String, String> ();
    Cookie[] cookies = req.getCookies ();
    if (cookies == null)
      return h;
    for (int i = 0; i < cookies.length; i++)
    {
      if (!cookies[i].getName ().equals (name) || cookies[i].getValue () == null)
        continue;
      StringTokenizer st = new StringTokenizer (cookies[i].getValue (), "&");
      while (st.hasMoreTokens ())
      {
        String pair = st.nextToken ();
        int eq = pair.indexOf ('=');
        String k = (eq < 0) ? pair : pair.substring (0, eq);
        String v = (eq < 0) ? "" : pair.substring (eq + 1);
        h.put (URLDecoder.decode (k, StandardCharsets.UTF_8), URLDecoder.decode (v, StandardCharsets.UTF_8));
      }
    }
    return h;
  }

  /** the text encrypted with PMCrypto */
  public static String encrypt (String text)
  {
    return new String (PMCrypto.encrypt (text));
  }
}
