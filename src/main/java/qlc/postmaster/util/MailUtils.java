package qlc.postmaster.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the mail services.
 */
public class MailUtils
{
    /**
     * The current local time in the form of C's asctime(), as used in
     * Received lines: day name, month name, day of month padded to two
     * places, hh:mm:ss and year.
     *
     * @return the time, e.g. "Thu Dec  7 03:32:52 2026"
     */
    public static String asctime()
    {
        Calendar now = Calendar.getInstance();
        return String.format(Locale.US, "%1$ta %1$tb %2$2d %1$tT %1$tY", now, now.get(Calendar.DAY_OF_MONTH));
    }
}
