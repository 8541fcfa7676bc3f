package postmaster.ui;

import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Repeat;
import qlc.qsm.util.Times;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * The time windows of the mail transfer as the times editor shows them:
 * reads them from the transfer scheduler into a settings table and stores
 * a settings table back into the scheduler.
 */
public class TimesTable {

    private static TimesTable instance;
    private Hashtable resources = new Hashtable();
    private MailTransfer transfer;

    private TimesTable() {
        try {
            LangResourceWrapper wrapper = PMConf.langWrapper;
            if (wrapper == null) {
                wrapper = new LangResourceWrapper(PMConf.langDict);
            }
            resources = wrapper.getAllResourcesHash(decode(""));
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    public static TimesTable getInstance() {
        if (instance == null) {
            instance = new TimesTable();
        }
        return instance;
    }

    private AlarmScheduler2 getScheduler() {
        TransferManager manager = (TransferManager) PostMasterBootstrap.getRegistered(decode(""));
        transfer = (MailTransfer) manager.getTransfer(decode(""));
        return transfer.getScheduler();
    }

    /**
     * Name of today in the scheduler's day list; used when no day is chosen.
     */
    private static String today() {
        return AlarmScheduler2.dayNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    private ValidationFailureException invalid() {
        return new ValidationFailureException((String) resources.get(decode("")));
    }

    private static int parseNumber(Object value) {
        return Integer.parseInt(((String) value).trim());
    }

    /**
     * Reads the scheduler settings, the repeat of the first day given and
     * the times of the second day given, sorted by name.
     */
    public Hashtable loadTimes(String repeatDay, String timesDay) throws Exception {
        AlarmScheduler2 scheduler = getScheduler();
        if (timesDay == null || timesDay.equals("")) {
            timesDay = today();
        }
        if (repeatDay == null || repeatDay.equals("")) {
            repeatDay = today();
        }
        Hashtable table = new Hashtable();
        table.put(decode(""), String.valueOf(scheduler.isEnabled()));
        table.put(decode(""), Integer.toString(scheduler.getSlot(0)));
        table.put(decode(""), Integer.toString(scheduler.getSlot(1)));
        table.put(decode(""), Integer.toString(scheduler.getSlot(2)));
        table.put(decode(""), timesDay);
        table.put(decode(""), scheduler.getState() == 3 ? decode("") : decode(""));
        Repeat repeat = (Repeat) scheduler.getRepeats().get(repeatDay);
        if (repeat != null) {
            table.put(decode(""), String.valueOf(repeat.isOnStartUp()));
            table.put(decode(""), Integer.toString(repeat.getRepeatAfter()));
            if (repeat.getStartTime() != null) {
                table.put(decode(""), Integer.toString(repeat.getStartTime().getHour()));
                table.put(decode(""), Integer.toString(repeat.getStartTime().getMinute()));
            }
        }
        table.put(decode(""), repeatDay);
        Vector times = (Vector) scheduler.getTimesByDay().get(timesDay);
        Vector sorted = (times == null) ? new Vector() : new Vector(times);
        Collections.sort(sorted, new TimesNameComparator(this));
        table.put(decode(""), sorted);
        table.put(decode(""), String.valueOf(scheduler.isStartupOnly()));
        return table;
    }

    /**
     * Stores the scheduler settings and the repeat of the chosen day.
     */
    public void saveTimes(Hashtable settings) throws Exception {
        AlarmScheduler2 scheduler = getScheduler();
        int first;
        int second;
        int third;
        int repeatAfter;
        Times startTime;
        try {
            first = parseNumber(settings.get(decode("")));
            second = parseNumber(settings.get(decode("")));
            third = parseNumber(settings.get(decode("")));
            repeatAfter = parseNumber(settings.get(decode("")));
            startTime = new Times(settings.get(decode("")) + decode("")
                                  + settings.get(decode("")));
        } catch (RuntimeException e) {
            throw invalid();
        }
        if (repeatAfter > 1440) {
            throw invalid();
        }
        Repeat repeat = (Repeat) scheduler.getRepeats().get(settings.get(decode("")));
        if (repeat == null) {
            throw invalid();
        }
        scheduler.setEnabled(Boolean.valueOf((String) settings.get(decode(""))).booleanValue());
        scheduler.setSlot(0, first);
        scheduler.setSlot(1, second);
        scheduler.setSlot(2, third);
        scheduler.state = ((String) settings.get(decode(""))).equals(decode("")) ? 3 : 1;
        repeat.setOnStartUp(Boolean.valueOf((String) settings.get(decode(""))).booleanValue());
        repeat.setRepeatAfter(repeatAfter);
        repeat.setStartTime(startTime);
        scheduler.setStartupOnly(Boolean.valueOf((String) settings.get(decode(""))).booleanValue());
        scheduler.save();
        transfer.reschedule();
    }

    /**
     * Adds the time given to the times of the chosen day.
     */
    public void addTime(Hashtable settings) throws Exception {
        AlarmScheduler2 scheduler = getScheduler();
        Times time;
        try {
            time = new Times(settings.get(decode("")) + decode("")
                             + settings.get(decode("")));
        } catch (RuntimeException e) {
            throw invalid();
        }
        Vector times = (Vector) scheduler.getTimesByDay().get(settings.get(decode("")));
        if (times == null || times.contains(time)) {
            throw invalid();
        }
        times.add(time);
        scheduler.save();
        transfer.reschedule();
    }

    /**
     * Removes the chosen time from the times of the chosen day.
     */
    public void removeTime(Hashtable settings) throws Exception {
        AlarmScheduler2 scheduler = getScheduler();
        String selected = (String) settings.get(decode(""));
        Vector times = (Vector) scheduler.getTimesByDay().get(settings.get(decode("")));
        if (selected == null || times == null) {
            throw invalid();
        }
        for (int i = 0; i < times.size(); i++) {
            if (times.get(i).toString().equals(selected)) {
                times.remove(i);
                scheduler.save();
                transfer.reschedule();
                return;
            }
        }
        throw invalid();
    }

    // Stands for the decode call of the neighbouring classes; the text stays as given.
    private static String decode(String s) {
        return s;
    }
}
