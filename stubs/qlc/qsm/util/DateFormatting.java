// Stand-in for the QSM host's qlc.qsm.util.DateFormatting (no registry serves the host
// program). Written from the callers: parts of the current date/time as text (month 1-12), and dates as text.
package qlc.qsm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatting
{
  private static String now (String pattern)
  {
    return new SimpleDateFormat (pattern).format (new Date ());
  }

  public static String getHour ()
  {
    return now ("HH");
  }

  public static String getMinute ()
  {
    return now ("mm");
  }

  public static String getMonth ()
  {
    return now ("MM");
  }

  public static String getYear ()
  {
    return now ("yyyy");
  }

  public static String getDateOfMonth ()
  {
    return now ("dd");
  }

  public static String getDateFormatted ()
  {
    return getDateFormatted (new Date ());
  }

  /** "yyyy-MM-dd HH:mm:ss" */
  public static String getDateFormatted (Date date)
  {
    return new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format (date);
  }
}
