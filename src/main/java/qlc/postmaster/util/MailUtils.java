package qlc.postmaster.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import qlc.postmaster.net.SocketConnection;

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

    /**
     * Copies the DATA section of an SMTP transaction from the connection to
     * the writer, up to the line holding only the ending dot.
     *
     * @param connection the client connection, positioned after the DATA reply
     * @param out the writer of the spooled data file
     * @return true once the ending dot or the end of the stream is reached
     * @throws IOException on a read or write error
     */
    public static boolean copyDataStream(SocketConnection connection, BufferedWriter out) throws IOException
    {
        return new MailDataWriter().copyDataStream(connection, out, false, true);
    }
}
