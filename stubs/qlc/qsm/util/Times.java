// Stand-in for the QSM host's qlc.qsm.util.Times (no registry serves the host program).
// Written from the callers: a time of day given as "hh:mm".
package qlc.qsm.util;

public class Times
{
  private final int hour;
  private final int minute;

  /** @throws IllegalArgumentException (NumberFormatException) when the text is not a valid "hh:mm" */
  public Times (String text)
  {
    int colon = text.indexOf (':');
    if (colon < 0)
      throw new NumberFormatException ("not hh:mm: " + text);
    hour = Integer.parseInt (text.substring (0, colon).trim ());
    minute = Integer.parseInt (text.substring (colon + 1).trim ());
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
      throw new NumberFormatException ("not a time of day: " + text);
  }

  public int getHour ()
  {
    return hour;
  }

  public int getMinute ()
  {
    return minute;
  }

  /** id of the alarm entry scheduled for this time */
  public void setUniqueId (String id)
  {
  }

  /** "hh:mm", two digits each */
  public String toString ()
  {
    return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
  }
}
