package qlc.postmaster.framework.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.dyade.jdring.AlarmEntry;
import fr.dyade.jdring.AlarmListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PostMaster;
import qlc.qsm.util.Repeat;
import qlc.qsm.util.Times;

/**
 * The timetable: which alarms AlarmScheduler2 hands to its host for the day times,
 * the fixed times and the repeats, and when they fall due.
 */
public class AlarmScheduler2Test {

    private static final long MINUTE = 60000L;

    /** The host of the timetable: keeps its level and the entries it is asked to schedule. */
    static class Host implements JobStore, AlarmListener {
        int level = 3;
        Vector entries = new Vector();

        public Vector listJobs() { return entries; }
        public boolean validate(KeyedAlarmEntry entry) { entries.add(entry); return true; }
        public boolean canSchedule(String key) { return true; }
        public boolean isBusy() { return false; }
        public int getPriority() { return level; }
        public void setLevel(int level) { this.level = level; }
        public AlarmScheduler2 getStore() { return null; }
        public void handleAlarm(AlarmEntry entry) { }
    }

    @BeforeClass
    public static void installDir() throws Exception {
        File dir = Files.createTempDirectory("pm-sched").toFile();
        PostMaster.serviceName = dir.getPath();
    }

    private static Calendar at(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /** A switched-on timetable of the host for one kind of times (1 day times, 2 fixed times, 3 repeats). */
    private static AlarmScheduler2 timetable(Host host, int state) {
        AlarmScheduler2 scheduler = new AlarmScheduler2(host);
        scheduler.setEnabled(true);
        scheduler.setState(state);
        return scheduler;
    }

    private static Vector tenThirty() {
        Vector times = new Vector();
        times.add(new Times("10:30"));
        return times;
    }

    /** A repeat from midnight every so many minutes, as the only repeat of a timetable. */
    private static Hashtable repeatFromMidnight(int minutes) {
        Repeat repeat = new Repeat();
        repeat.setStartTime(new Times("00:00"));
        repeat.setRepeatAfter(minutes);
        Hashtable repeats = new Hashtable();
        repeats.put("", repeat);
        return repeats;
    }

    @Test
    public void dayTimesGoOffAtTheNextMatchingWeekday() {
        Host host = new Host();
        AlarmScheduler2 scheduler = timetable(host, 1);
        Vector times = tenThirty();
        Hashtable byDay = new Hashtable();
        for (int i = 0; i < AlarmScheduler2.dayNames.length; i++) {
            byDay.put(AlarmScheduler2.dayNames[i], times);
        }
        long before = System.currentTimeMillis();

        assertTrue(scheduler.scheduleAll("t", host, byDay));

        // one entry per day of the week, each with the day of the month, month and year left open
        assertEquals(7, host.entries.size());
        for (int i = 0; i < 7; i++) {
            KeyedAlarmEntry e = (KeyedAlarmEntry) host.entries.get(i);
            Calendar c = at(e.alarmTime);
            assertEquals(i + 1, c.get(Calendar.DAY_OF_WEEK));
            assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, c.get(Calendar.MINUTE));
            assertTrue(e.alarmTime > before);
            assertTrue(e.alarmTime <= before + 7 * 24 * 60 * MINUTE);
            assertTrue(e.getValue().startsWith("t"));
        }
    }

    @Test
    public void disabledTimetableSchedulesNothing() {
        Host host = new Host();
        AlarmScheduler2 scheduler = timetable(host, 1);
        scheduler.setRepeatLoop(false);
        Hashtable byDay = new Hashtable();
        byDay.put(AlarmScheduler2.dayNames[0], tenThirty());

        assertTrue(scheduler.scheduleAll("t", host, byDay));
        assertEquals(0, host.entries.size());
    }

    @Test
    public void pastFixedTimeIsDroppedUnlessItWrapsToALaterDay() {
        Host host = new Host();
        AlarmScheduler2 scheduler = timetable(host, 2);
        scheduler.fixedTimes = new Vector();
        scheduler.fixedTimes.add(new Times("00:00"));

        // midnight of today has passed: no alarm
        scheduler.schedule("f", host);
        assertEquals(0, host.entries.size());

        // with the day of the month open it goes off at midnight of a later day of this month
        scheduler.setWrapAround(true);
        scheduler.schedule("f", host);
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.DAY_OF_MONTH) == now.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            assertEquals(0, host.entries.size());
        } else {
            assertEquals(1, host.entries.size());
            Calendar c = at(((KeyedAlarmEntry) host.entries.get(0)).alarmTime);
            assertEquals(now.get(Calendar.DAY_OF_MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            assertEquals(now.get(Calendar.MONTH), c.get(Calendar.MONTH));
            assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, c.get(Calendar.MINUTE));
        }
    }

    @Test
    public void repeatGoesOffAtTheNextStepFromItsStartTime() {
        Host host = new Host();
        AlarmScheduler2 scheduler = timetable(host, 3);
        scheduler.repeats = repeatFromMidnight(15);
        long before = System.currentTimeMillis();

        scheduler.schedule("r", host);

        assertEquals(7, host.entries.size());
        for (int i = 0; i < 7; i++) {
            KeyedAlarmEntry e = (KeyedAlarmEntry) host.entries.get(i);
            Calendar c = at(e.alarmTime);
            assertEquals(0, c.get(Calendar.MINUTE) % 15);
            assertEquals(0, c.get(Calendar.SECOND));
            assertTrue(e.alarmTime >= before - MINUTE);
            assertTrue(e.alarmTime <= before + 15 * MINUTE);
        }
    }

    @Test
    public void repeatWithoutIntervalAtAPastTimeIsDropped() {
        Host host = new Host();
        AlarmScheduler2 scheduler = timetable(host, 3);
        scheduler.repeats = repeatFromMidnight(0);

        scheduler.schedule("r", host);

        assertEquals(0, host.entries.size());
    }
}
