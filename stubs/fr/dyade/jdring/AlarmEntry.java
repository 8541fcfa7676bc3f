// Stand-in for fr.dyade.jdring.AlarmEntry (the JDRing alarm library, which no registry serves):
// an alarm at a fixed date, after a delay (once or repeating), at a calendar time given by
// minute/hour/day of month/month/day of week/year with -1 as a wildcard, or every so many
// minutes from a start time of day. Written from the callers in qlc.postmaster.framework.schedule;
// only the members they use.
package fr.dyade.jdring;

import java.util.Calendar;
import java.util.Date;

public class AlarmEntry
{
    /** The time the alarm falls due next, in milliseconds since the epoch. */
    public long alarmTime;

    private static final int ONCE = 0;
    private static final int INTERVAL = 1;
    private static final int CALENDAR = 2;

    /** How far ahead a calendar alarm is looked for (covers the 28 year calendar cycle). */
    private static final int MAX_DAYS = 28 * 366;

    private AlarmListener listener;
    private int kind;
    private long interval;
    private int minute = -1;
    private int hour = -1;
    private int dayOfMonth = -1;
    private int month = -1;
    private int dayOfWeek = -1;
    private int year = -1;

    /**
     * An alarm at the given date, once.
     */
    public AlarmEntry(Date date, AlarmListener listener) throws PastDateException
    {
        this.listener = listener;
        this.kind = ONCE;
        this.alarmTime = date.getTime();
        if (this.alarmTime < System.currentTimeMillis())
        {
            throw new PastDateException("alarm date has passed: " + date);
        }
    }

    /**
     * An alarm delayMinutes from now, repeating every delayMinutes when repeat is set.
     */
    public AlarmEntry(int delayMinutes, boolean repeat, AlarmListener listener) throws PastDateException
    {
        if (delayMinutes < 0)
        {
            throw new PastDateException("negative delay: " + delayMinutes);
        }
        this.listener = listener;
        this.interval = delayMinutes * 60000L;
        this.kind = (repeat && this.interval > 0) ? INTERVAL : ONCE;
        this.alarmTime = System.currentTimeMillis() + this.interval;
    }

    /**
     * An alarm at the next minute matching all given fields; -1 matches any value.
     * month counts from 0 (Calendar.MONTH), dayOfWeek from 1 = Sunday (Calendar.DAY_OF_WEEK).
     * An entry with a wildcard goes off again at each later match.
     */
    public AlarmEntry(int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year,
            AlarmListener listener) throws PastDateException
    {
        this.listener = listener;
        this.kind = CALENDAR;
        this.minute = minute;
        this.hour = hour;
        this.dayOfMonth = dayOfMonth;
        this.month = month;
        this.dayOfWeek = dayOfWeek;
        this.year = year;
        this.alarmTime = nextMatch(System.currentTimeMillis());
        if (this.alarmTime < 0)
        {
            throw new PastDateException("no future time matches " + minute + " " + hour + " "
                    + dayOfMonth + " " + month + " " + dayOfWeek + " " + year);
        }
    }

    /**
     * An alarm every delayMinutes counted from hour:minute today, at the first such time not
     * yet passed; it goes off again every delayMinutes when repeat is not 0. Without a delay
     * the alarm is at hour:minute today, once.
     */
    public AlarmEntry(int delayMinutes, int minute, int hour, int repeat, AlarmListener listener)
            throws PastDateException
    {
        this.listener = listener;
        this.interval = delayMinutes * 60000L;
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        long time = start.getTimeInMillis();
        if (this.interval > 0)
        {
            if (time < now)
            {
                time += ((now - time + this.interval - 1) / this.interval) * this.interval;
            }
        }
        else if (time < now)
        {
            throw new PastDateException("alarm time has passed: " + new Date(time));
        }
        this.alarmTime = time;
        this.kind = (repeat != 0 && this.interval > 0) ? INTERVAL : ONCE;
    }

    AlarmListener getListener()
    {
        return this.listener;
    }

    /**
     * Moves the alarm on to its next time after it went off (or was found late).
     *
     * @return false when the alarm does not go off again
     */
    boolean rearm(long now)
    {
        if (this.kind == INTERVAL)
        {
            this.alarmTime += this.interval;
            if (this.alarmTime <= now)
            {
                this.alarmTime += ((now - this.alarmTime) / this.interval + 1) * this.interval;
            }
            return true;
        }
        if (this.kind == CALENDAR && hasWildcard())
        {
            long next = nextMatch(Math.max(this.alarmTime + 60000L, now));
            if (next >= 0)
            {
                this.alarmTime = next;
                return true;
            }
        }
        return false;
    }

    private boolean hasWildcard()
    {
        return this.minute == -1 || this.hour == -1 || this.dayOfMonth == -1 || this.month == -1
                || this.dayOfWeek == -1 || this.year == -1;
    }

    /**
     * The first whole minute at or after from that matches the fields, or -1 when there is none.
     */
    private long nextMatch(long from)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        if (c.get(Calendar.SECOND) != 0 || c.get(Calendar.MILLISECOND) != 0)
        {
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.MINUTE, 1);
        }
        if (this.year != -1 && c.get(Calendar.YEAR) < this.year)
        {
            c.set(this.year, Calendar.JANUARY, 1, 0, 0);
        }
        for (int days = 0; days < MAX_DAYS; days++)
        {
            if (this.year != -1 && c.get(Calendar.YEAR) > this.year)
            {
                return -1;
            }
            if (dayMatches(c))
            {
                int found = firstMinuteOfDay(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
                if (found >= 0)
                {
                    c.set(Calendar.HOUR_OF_DAY, found / 60);
                    c.set(Calendar.MINUTE, found % 60);
                    return c.getTimeInMillis();
                }
            }
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    private boolean dayMatches(Calendar c)
    {
        return (this.year == -1 || c.get(Calendar.YEAR) == this.year)
                && (this.month == -1 || c.get(Calendar.MONTH) == this.month)
                && (this.dayOfMonth == -1 || c.get(Calendar.DAY_OF_MONTH) == this.dayOfMonth)
                && (this.dayOfWeek == -1 || c.get(Calendar.DAY_OF_WEEK) == this.dayOfWeek);
    }

    /**
     * The first minute of the day (hour * 60 + minute) at or after fromMinute matching the
     * hour and minute fields, or -1.
     */
    private int firstMinuteOfDay(int fromMinute)
    {
        for (int h = fromMinute / 60; h < 24; h++)
        {
            if (this.hour != -1 && h != this.hour)
            {
                continue;
            }
            for (int m = (h == fromMinute / 60) ? fromMinute % 60 : 0; m < 60; m++)
            {
                if (this.minute == -1 || m == this.minute)
                {
                    return h * 60 + m;
                }
            }
        }
        return -1;
    }

    public String toString()
    {
        return new Date(this.alarmTime).toString();
    }
}
