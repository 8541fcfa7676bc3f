package qlc.postmaster.plus.avac;

import java.util.Calendar;
import java.util.Date;

import qlc.qsm.util.Utils;

/**
 * Helpers of the anti-virus / attachment-control add-on
 */
public class AvacUtils
{
  public AvacUtils()
  {
  }

  /**
   * State of the add-on: engine version, date of the virus definitions and,
   * when the protection is on, the date it was switched on
   */
  public String getAvacStatus()
  {
    StringBuffer status = new StringBuffer();
    append(status, AntiVirusAttachmentControl.myScanner.GetEngineVersion());
    append(status, AntiVirusAttachmentControl.myScanner.GetScanDefDate());
    if (AvAcConf.avac_enabled)
      append(status, AvAcConf.active_since);
    return status.toString();
  }

  /**
   * The current date as the add-on shows it (day, month, time and year)
   */
  public static String getCurrDate()
  {
    Date now = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(now);
    return Utils.getDisplayDateString(now) + " " + cal.get(Calendar.YEAR);
  }

  private static void append(StringBuffer buffer, String part)
  {
    if (part == null || part.trim().length() == 0)
      return;
    if (buffer.length() > 0)
      buffer.append(' ');
    buffer.append(part.trim());
  }
}
