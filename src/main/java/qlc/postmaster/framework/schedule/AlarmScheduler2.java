/*
 * Loads a weekly job schedule and a set of named repeating schedules from an ini file in the log
 * directory, turns them into KeyedAlarmEntry objects, and hands each one to a JobStore host
 * through validate. loadSchedule is expected to run first, because it builds timesByDay, repeats
 * and alarmTag, which scheduleAll and save read. If loading fails, it falls back to a disabled,
 * empty schedule at level 3. scheduleAll chooses its work from the level the host reports. At
 * level 1 it schedules per-weekday times, at level 2 it schedules fixedTimes for today, and at any
 * other level it schedules seven repeat entries carrying state values 1 to 7. save writes the same
 * sections back, and the short accessors near the end read or set the shared fields.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.AlarmListener;
import fr.dyade.jdring.PastDateException;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.util.report.StatusReport2;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.log.Logger;
import qlc.qsm.util.DateFormatting;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.Repeat;
import qlc.qsm.util.Sequence;
import qlc.qsm.util.Times;

/**
 * This class represents the time based scheduler for jobs. Its settings are loaded from and saved to an ini file.
 * 
 * While scheduling any jobs, this class determines what schedule should be selected based on the current level of the host.
 */
public class AlarmScheduler2 {

  public static final String constantA = "";

  public static final String constantB = "";

  public static final String constantC = "";

  public static final String constantD = "";

  public static final String constantE = "";

  public static final String constantF = "";

  public static final String constantG = "";

  public static final String constantH = "";

  /**
   * Contains the names of the days of the week, indexed by day of the week minus one.
   */
  public final static String[] dayNames =
      new String[] {
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText("")};

  PrintWriter writer = null;

  private Logger logger;

  /**
   * Determines if scheduling is enabled or not. If disabled, this causes no time based schedules to be initiated.
   */
  public boolean enabled;

  /**
   * The shown methods consult PMConf.debugEnabled for their debug output rather than this field.
   */
  public boolean debugEnabled;

  /**
   * Contain the lists of times for each day.
   */
  public Hashtable timesByDay;

  /**
   * Contains the repeats, each entry here is associated with a name.
   */
  public Hashtable repeats = new Hashtable();

  /**
   * These are the times that are scheduled for the current date when the host is at level 2.
   */
  public Vector fixedTimes;

  /**
   * Not used.
   */
  public Times startTime;

  /**
   * Written by setState together with the host level and read by getState; both methods
   * synchronize on this instance.
   */
  public int state;

  /**
   * When set, the fixed times are scheduled without a day of the month.
   */
  public boolean ignoreDay;

  /**
   * The level of the host as read from the ini file.
   */
  public int mode;

  /**
   * Used to generate a sequence of unique ids for jobs.
   */
  private static Sequence idSequence = new Sequence();

  /**
   * Not used
   */
  private BackupScheduler timerCore;

  /**
   * Not used
   */
  Configuration configuration;

  /**
   * Assigned in loadSchedule and passed as the tag to every KeyedAlarmEntry that scheduleAll
   * builds, so it stays null until loadSchedule has run.
   */
  private String alarmTag;

  /**
   * Set in scheduleAll from the same object that becomes the host, and passed to every entry as
   * the receiver of its alarms.
   */
  AlarmListener listener;

  /**
   * A reference to the host of the scheduler, it holds the level of operation and receives the scheduled entries.
   */
  JobStore host;

  /**
   * The path of the ini file.
   */
  private static String configFile =
      new StringBuffer().append(PMConf.getLogDir()).append(AlarmScheduler2.decodeText("")).toString();

  /**
   * The three slot fields are reached only through getSlot and setSlot: index 0 is slotOne, 1 is
   * slotTwo and 2 is slotThree. They default to 0 until loadSchedule sets them.
   */
  private int slotThree = 0;

  private int slotTwo = 0;

  private int slotOne = 0;

  /**
   * Cleared by setSlot whenever a slot is given the value 0, so it can change without a direct
   * call to setStartupOnly.
   */
  private boolean startupOnly;

  Element configElement;

  /**
   * The section names of the different repeats
   */
  private String[] repeatKeys =
      new String[] {
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText("")};

  /**
   * The section names of the different days.
   */
  String[] dayKeys =
      new String[] {
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText(""),
        AlarmScheduler2.decodeText("")};

  /**
   * Mapping of the section names of the days to the day names.
   */
  Hashtable sectionToDay = new Hashtable();

  /**
   * Mapping of the section names of the repeated schedules to the names of the repeats.
   */
  Hashtable repeatSectionToName = new Hashtable();

  /**
   * Written unchanged into the ini file by save; none of the shown methods reassign it.
   */
  private String lastUpdate = AlarmScheduler2.decodeText("");

  /**
   * Delegates the whole report to a new StatusReport2 and ignores the writer field. Any exception
   * is swallowed and printed only in debug mode, so the result is true on every path.
   */
  public boolean printReport(PrintWriter writer) {

    try {
      StatusReport2 report = new StatusReport2();
      report.printReport(writer);
    }

    catch (Exception e) {
      if (PMConf.debugEnabled) {
        e.printStackTrace();
      }
    }

    return true;
  }

  /**
   * Main constructor, sets the reference internally.
   */
  public AlarmScheduler2(Object in) {
    // If the argument is not a JobStore, the ClassCastException is swallowed and host stays null;
    // scheduleAll later handles a null host and replaces it with its own argument.
    try {
      this.host = (JobStore) in;

    }

    catch (Exception e) {

    }
  }

  /**
   * Resets all schedule state from the ini file. Every failure inside the outer try lands in the
   * final catch, which installs defaults instead of leaving partly loaded tables.
   */
  public void loadSchedule() {

    try {
      // Level 3 is pushed to the host before the file is read, so the host has a level even if
      // reading fails before the value from the file is applied.
      this.mode = 3;
      this.setHostState(mode);

      if (PMConf.debugEnabled) {
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(mode).toString());
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(AlarmScheduler2.decodeText(""));
      }

      this.alarmTag = AlarmScheduler2.decodeText("");
      // Both lookup tables are rebuilt on each call. They translate ini section names into the day
      // and repeat names that the other tables are keyed by, and timesByDay, repeats and save all
      // depend on them.
      sectionToDay = new Hashtable();
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      sectionToDay.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));

      repeatSectionToName = new Hashtable();
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      repeatSectionToName.put(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));

      // Any exception from opening, loading or reading here jumps to the outer catch and its
      // defaults.
      IniFile file = new IniFile(configFile);
      file.loadFile();
      enabled = file.getValueAsBoolean(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));
      // This value replaces the default level 3 set above and is then pushed to the host directly.
      this.mode = file.getValueAsInt(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""));

      if (PMConf.debugEnabled) {
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(
            mode).toString());
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(AlarmScheduler2.decodeText(""));
      }

      // the host is set to the mode read from the ini file.

      host.setLevel(this.mode);

      // Each day name maps to a Vector of Times. The times come from the variable names in that
      // day's section, which matches save, where each time is written as a key with an empty
      // value.
      this.timesByDay = new Hashtable();

      for (int i = 0; i < dayKeys.length; i++) {

        // A fresh Vector is passed in for each day, so an unparsable entry in one section cannot
        // affect another day's list.
        Vector vector = parseTimes(file.getVariables(dayKeys[i]), new Vector());
        timesByDay.put(sectionToDay.get(dayKeys[i]), vector);
      }

      // Rebuilt on each call; the keys are repeat names, not section names, through
      // repeatSectionToName.
      this.repeats = new Hashtable();

      for (int i = 0; i < repeatKeys.length; i++) {
        Repeat repeat = new Repeat();
        repeat.setOnStartUp(file.getValueAsBoolean(repeatKeys[i], AlarmScheduler2.decodeText("")));

        Times times = null;

        // If the start-time text is missing or cannot be parsed, a Times built from fixed text is
        // used instead, so every loaded repeat has a start time.
        try {
          times = new Times(file.getValue(repeatKeys[i], AlarmScheduler2.decodeText("")));
        }

        catch (Exception e) {
          times = new Times(AlarmScheduler2.decodeText(""));
        }

        repeat.setStartTime(times);

        int after = 0;

        // Integer.parseInt throws NumberFormatException for both null and non-numeric text, so a
        // missing or garbled value yields 10. For example, a blank value gives a repeatAfter of
        // 10.
        try {
          after = Integer.parseInt(file.getValue(repeatKeys[i], AlarmScheduler2.decodeText("")));
        }

        catch (NumberFormatException e) {
          after = 10;
        }

        repeat.setRepeatAfter(after);
        // A later repeat key that maps to the same name would overwrite the earlier Repeat in this
        // table.
        repeats.put((String) repeatSectionToName.get(repeatKeys[i]), repeat);

      }

      // This separate try means a failure here keeps the day times and repeats already loaded and
      // resets only the startup flag and the slots.
      try {
        this.setStartupOnly(
            file.getValueAsBoolean(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText("")));
        // These calls run after setStartupOnly, and setSlot clears startupOnly for a value of 0. A
        // file with the startup flag true and any slot set to 0 therefore loads with startupOnly
        // false.
        this.setSlot(2, file.getValueAsInt(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText("")));
        this.setSlot(1, file.getValueAsInt(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText("")));
        this.setSlot(0, file.getValueAsInt(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText("")));

      }

      catch (Exception e) {

        // Fallback: startup mode off and all three slots set to 1; none of these values is 0, so
        // startupOnly stays false.
        this.setStartupOnly(false);
        this.setSlot(2, 1);
        this.setSlot(1, 1);
        this.setSlot(0, 1);
      }

    }

    catch (Exception e) {
      // Defaults for a failed load: scheduling disabled, host level 3, and an empty Vector for
      // every day name, so later lookups by day name always find a list.
      this.timesByDay = new Hashtable();
      enabled = false;
      mode = 3;
      this.setHostState(this.mode);

      if (PMConf.debugEnabled) {
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(mode).toString());
        System.out.println(AlarmScheduler2.decodeText(""));
        System.out.println(AlarmScheduler2.decodeText(""));
      }

      for (int i = 0; i < dayKeys.length; i++) {

        Vector vector = new Vector();
        timesByDay.put(sectionToDay.get(dayKeys[i]), vector);

      }

      // Every repeat falls back to onStartUp true, a start time built from fixed text, and a
      // repeatAfter parsed from fixed text, or 10 if that parse fails.
      for (int i = 0; i < repeatKeys.length; i++) {
        Repeat repeat = new Repeat();
        repeat.setOnStartUp(true);
        Times times = null;

        // If this construction throws, times stays null and null is stored as the start time.
        try {
          times = new Times(AlarmScheduler2.decodeText(""));
        }

        catch (Exception ee) {

        }

        repeat.setStartTime(times);

        int after = 0;

        try {
          after = Integer.parseInt(AlarmScheduler2.decodeText(""));
        }

        catch (NumberFormatException ee) {
          after = 10;
        }

        repeat.setRepeatAfter(after);
        repeats.put((String) repeatSectionToName.get(repeatKeys[i]), repeat);

      }

      this.setStartupOnly(false);
      this.setSlot(2, 1);
      this.setSlot(1, 1);
      this.setSlot(0, 1);
    }

  }

  /**
   * Parses each string into a Times and appends it to output. The first failure stops the loop and
   * returns what was added so far: with three inputs where the second cannot be parsed, only the
   * first is kept. trimToSize runs only when every input parses. A null array is caught the same
   * way and yields the list unchanged.
   */
  private Vector parseTimes(String[] input, Vector output) {

    try {
      for (int i = 0; i < input.length; i++) {

        Times times = new Times(input[i]);
        output.add(times);
      }

      output.trimToSize();
      return output;
    }

    catch (Exception e) {
      if (PMConf.debugEnabled) {
        e.printStackTrace();
      }
    }

    return output;
  }

  /**
   * Returns the start time. Not used.
   */
  public Times getStartTime() {
    return startTime;
  }

  /**
   * Synchronized to pair with setState.
   */
  public synchronized int getState() {
    return state;
  }

  /**
   * Returns the hashtable containing the times for each day of the week.
   */
  public Hashtable getTimesByDay() {
    return timesByDay;
  }

  public Vector getFixedTimes() {
    return fixedTimes;
  }

  /**
   * @return Whether the fixed times are scheduled without a day of the month.
   */
  public boolean isIgnoreDay() {
    return ignoreDay;
  }

  /**
   * Returns the current level of the host.
   */
  public int getHostState() {

    if (PMConf.debugEnabled) {
      System.out.println(AlarmScheduler2.decodeText(""));
      System.out.println(AlarmScheduler2.decodeText(""));
      System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(host.getPriority()).toString());
      System.out.println(AlarmScheduler2.decodeText(""));
      System.out.println(AlarmScheduler2.decodeText(""));
    }

    // The value comes from the host's priority rather than from the mode field, so it reflects
    // whatever the host currently reports.
    return host.getPriority();
  }

  /**
   * Store the state for the host here.
   */
  public void setHostState(int in) {

    if (PMConf.debugEnabled) {
      System.out.println(AlarmScheduler2.decodeText(""));
      System.out.println(AlarmScheduler2.decodeText(""));
      System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(in).toString());
      System.out.println(AlarmScheduler2.decodeText(""));
      System.out.println(AlarmScheduler2.decodeText(""));
    }

    // Only the host is updated; the mode field is left unchanged.
    host.setLevel(in);
  }

  /**
   * Reports true only at host level 3, and only when the repeat named after today's weekday has
   * its startup flag set.
   */
  public boolean isStartupToday() {

    if (this.getHostState() != 3) {
      return false;
    }

    // Date.toString starts with the abbreviated weekday, for example "Mon ...", which is
    // lowercased to "mon" and used directly as a key into repeats.
    StringTokenizer strTok = new StringTokenizer(new Date().toString());
    String dayName = strTok.nextToken().trim().toLowerCase();

    if (PMConf.debugEnabled) {
      System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(dayName).toString());
    }

    Repeat repeat = (Repeat) repeats.get(dayName);

    // No repeat with that name means no startup today.
    if (repeat == null) {
      return false;
    }

    return repeat.isOnStartUp();

  }

  /**
   * @return Whether the scheduler is enabled to schedule things.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * This is used to set the scheduler to be enabled.
   */
  public void setEnabled(boolean in) {
    enabled = in;
  }

  /**
   * Uses the table built by loadSchedule, so it needs loadSchedule to have run; otherwise the
   * table is null.
   */
  public boolean schedule(String prefix, Object listener) {

    return scheduleAll(prefix, listener, this.getTimesByDay());
  }

  /**
   * Schedules all the jobs. This is the main method that adds schedules for a specific day of the week and also specific
   * dates.
   */
  public boolean scheduleAll(String basePrefix, Object listener, Hashtable davToTimes) {

    // Returns true on every path that does not throw, so the result does not show whether any
    // entry was accepted.
    if (PMConf.debugEnabled) {
      System.out.println(AlarmScheduler2.decodeText(""));
    }

    // With no host yet, the incoming object is given the level read by loadSchedule before it
    // becomes the host.
    if (host == null) {
      ((JobStore) listener).setLevel(this.mode);
    }

    // The argument must be both a JobStore and an AlarmListener; otherwise the cast throws a
    // ClassCastException out of this method.
    this.host = (JobStore) listener;

    this.listener = (AlarmListener) listener;

    // When disabled, nothing is scheduled, but the host and listener have already been replaced
    // above.
    if (!this.isEnabled()) {
      return true;
    }

    int hostState = this.getHostState();

    // Level 1 uses the weekly times in the table passed in, one entry per configured time per
    // weekday.
    if (hostState == 1) {

      Calendar calendar = new GregorianCalendar();

      int day = 0;
      int date = 0;
      int month = 0;
      int year = 0;

      if (PMConf.debugEnabled) {
        System.out.println(AlarmScheduler2.decodeText(""));
      }

      // Each day name in dayNames must be a key in the passed table, because a missing name gives
      // a null vector, which the size call below dereferences.
      for (int i = 0; i < AlarmScheduler2.dayNames.length; i++) {

        String currDayName = AlarmScheduler2.dayNames[i];

        Vector vector = (Vector) davToTimes.get(currDayName);

        if (PMConf.debugEnabled) {
          System.out
              .println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(
                  currDayName).append(AlarmScheduler2.decodeText("")).append(vector.size())
                  .toString());
        }

        KeyedAlarmEntry entry = null;

        if (PMConf.debugEnabled) {
          System.out.println(AlarmScheduler2.decodeText(""));
        }

        for (int j = 0; j < vector.size(); j++) {
          Times time = (Times) vector.get(j);

          int minute = time.getMinute();

          int hour = time.getHour();

          try {
            // This branch builds an entry for the calendar's current date. On PastDateException it
            // advances the same calendar by 7 days and builds an entry for that date instead.
            // Because the calendar is changed in place, later entries in this branch use the
            // shifted date.
            if (i == day - 1) {

              try {
                day = calendar.get(Calendar.DAY_OF_WEEK);
                date = calendar.get(Calendar.DAY_OF_MONTH);
                month = calendar.get(Calendar.MONTH);
                year = calendar.get(Calendar.YEAR);

                entry =
                    new KeyedAlarmEntry(
                        minute,
                        hour,
                        date,
                        month,
                        day,
                        year,
                        this.listener,
                        alarmTag,
                        new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                            .toString());

                if (PMConf.debugEnabled) {
                  System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText(""))
                      .append(day).append(AlarmScheduler2.decodeText("")).append(date).append(
                          AlarmScheduler2.decodeText("")).append(month).append(
                          AlarmScheduler2.decodeText("")).append(year).toString());
                }
              }

              catch (PastDateException e) {
                // the time has passed for today, so move on to the same day next week.
                if (PMConf.debugEnabled) {
                  System.out.println(AlarmScheduler2.decodeText(""));
                }

                calendar.add(Calendar.DAY_OF_MONTH, 7);

                day = calendar.get(Calendar.DAY_OF_WEEK);
                date = calendar.get(Calendar.DAY_OF_MONTH);
                month = calendar.get(Calendar.MONTH);
                year = calendar.get(Calendar.YEAR);

                if (PMConf.debugEnabled) {
                  System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText(""))
                      .append(day).append(AlarmScheduler2.decodeText("")).append(date).append(
                          AlarmScheduler2.decodeText("")).append(month).append(
                          AlarmScheduler2.decodeText("")).append(year).toString());
                }

                entry =
                    new KeyedAlarmEntry(
                        minute,
                        hour,
                        date,
                        month,
                        -1,
                        year,
                        this.listener,
                        alarmTag,
                        new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                            .toString());
              }
            }

            else {

              // The weekday value is i + 1, so index 0 passes weekday 1; date, month and year are
              // all passed as -1, as in the second dated entry above.
              entry =
                  new KeyedAlarmEntry(
                      minute,
                      hour,
                      -1,
                      -1,
                      i + 1,
                      -1,
                      this.listener,
                      alarmTag,
                      new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                          .toString());
            }

            // the unique id maps the time to its entry.
            time.setUniqueId(entry.getValue());

            // The host receives each entry. A PastDateException from validate, or from building
            // the entry, is caught for this time only, so the remaining times are still scheduled.
            this.host.validate(entry);

            if (PMConf.debugEnabled) {
              System.out.println(new StringBuffer()
                  .append(AlarmScheduler2.decodeText(""))
                  .append(currDayName)
                  .append(AlarmScheduler2.decodeText(""))
                  .append(new Date(entry.alarmTime)).toString());
            }
          }

          catch (PastDateException e) {

            // This message is printed even when debug output is off.
            System.out.println(AlarmScheduler2.decodeText(""));

            if (PMConf.debugEnabled) {
              e.printStackTrace();
            }
          }

        }
      }

      return true;
    }

    // Level 2 schedules each fixed time for today's month and year. Month text is reduced by one
    // to match the zero-based Calendar.MONTH values used in the level-1 branch; for example, a
    // month of 3 becomes 2.
    if (hostState == 2) {

      KeyedAlarmEntry entry = null;

      // Ids here append the current time in milliseconds instead of a sequence number, so entries
      // built within the same millisecond receive the same id.
      for (int i = 0; i < this.fixedTimes.size(); i++) {
        Times time = (Times) fixedTimes.get(i);

        // ignoreDay selects whether today's day of the month or -1 is passed as the date.
        if (!ignoreDay) {

          try {
            entry =
                new KeyedAlarmEntry(
                    time.getMinute(),
                    time.getHour(),
                    Integer.parseInt(DateFormatting.getDateOfMonth()),
                    Integer.parseInt(DateFormatting.getMonth()) - 1,
                    -1,
                    Integer.parseInt(DateFormatting.getYear()),
                    this.listener,
                    alarmTag,
                    new StringBuffer().append(basePrefix).append(System.currentTimeMillis())
                        .toString());
          }
          catch (PastDateException e) {
          }

        }
        else {

          try {
            entry =
                new KeyedAlarmEntry(
                    time.getMinute(),
                    time.getHour(),
                    -1,
                    Integer.parseInt(DateFormatting.getMonth()) - 1,
                    -1,
                    Integer.parseInt(DateFormatting.getYear()),
                    this.listener,
                    alarmTag,
                    new StringBuffer().append(basePrefix).append(System.currentTimeMillis())
                        .toString());
          }
          catch (PastDateException e) {
          }
        }

        try {
          if (entry != null) {
            this.host.validate(entry);
          }
        }
        catch (PastDateException e) {
        }
      }

      return true;
    }

    // For every other level, today's lowercase weekday abbreviation is compared with each repeat
    // name below. When a repeat's name matches today and its startup flag is set, its first run
    // uses the current time.
    String dayName = new StringTokenizer(new Date().toString()).nextToken();
    dayName = dayName.trim();

    dayName = dayName.toLowerCase();

    if (PMConf.debugEnabled) {
      System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(dayName)
          .toString());
    }

    String repeatName = AlarmScheduler2.decodeText("");

    // Passed as the fourth constructor argument. The seven blocks below use the values 1 to 7 in
    // order, each paired with its own repeat.
    int stateValue = 1;

    Repeat repeat = (Repeat) repeats.get(repeatName);

    if (PMConf.debugEnabled) {
      System.out
          .println(new StringBuffer().append(AlarmScheduler2.decodeText("")).append(repeatName)
              .append(AlarmScheduler2.decodeText("")).append(repeat).toString());
    }

    // A repeat must exist under this name, since the result of the lookup is dereferenced here
    // without a null check.
    int repeatAfter = repeat.getRepeatAfter();

    KeyedAlarmEntry entry = null;

    try {
      // Three cases. With the startup flag set and a name that differs from today, the entry gets
      // repeatAfter with 0 and 0 for minute and hour. With the startup flag set and a name equal
      // to today, it gets the current minute and hour. Otherwise it gets the repeat's configured
      // start time.
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

        }

        else {
          // DateFormatting supplies the time as text, which is parsed here. A parse failure throws
          // NumberFormatException, which the PastDateException catch below does not handle.
          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          // map the entry value
          repeat.setUniqueId(entry.getValue());
        }
      }

      else {
        // The configured start time from loadSchedule; if the fallback parse there failed, this is
        // null.
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();
        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (PastDateException e) {
    }

    // entry stays null only when construction threw the caught exception, so validate is called
    // only with a built entry.
    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    // Second repeat block, with state value 2; from here on the unique id is recorded in all three
    // cases.
    repeatName = AlarmScheduler2.decodeText("");

    stateValue = 2;

    repeat = (Repeat) repeats.get(repeatName);

    repeatAfter = repeat.getRepeatAfter();

    entry = null;

    try {
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }

        else {

          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());

          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }
      }

      else {
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();
        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (PastDateException e) {
    }

    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    // Third repeat block, with state value 3; its logic matches the block above.
    repeatName = AlarmScheduler2.decodeText("");

    stateValue = 3;

    repeat = (Repeat) repeats.get(repeatName);

    repeatAfter = repeat.getRepeatAfter();

    entry = null;

    try {
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }

        else {

          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());

          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }
      }

      else {
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();

        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (PastDateException e) {
    }

    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    // Fourth repeat block, with state value 4.
    repeatName = AlarmScheduler2.decodeText("");

    stateValue = 4;

    repeat = (Repeat) repeats.get(repeatName);

    repeatAfter = repeat.getRepeatAfter();

    entry = null;

    try {
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }

        else {

          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());

          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }
      }

      else {
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();

        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (PastDateException e) {
    }

    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    // Fifth repeat block, with state value 5.
    repeatName = AlarmScheduler2.decodeText("");

    stateValue = 5;

    repeat = (Repeat) repeats.get(repeatName);

    repeatAfter = repeat.getRepeatAfter();

    entry = null;

    try {
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }

        else {

          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());

          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }
      }

      else {
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();

        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (PastDateException e) {
    }

    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    // Sixth repeat block, with state value 6.
    repeatName = AlarmScheduler2.decodeText("");

    stateValue = 6;

    repeat = (Repeat) repeats.get(repeatName);

    repeatAfter = repeat.getRepeatAfter();

    entry = null;

    try {
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }

        else {

          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());

          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }
      }

      else {
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();

        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (PastDateException e) {
    }

    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    // Seventh repeat block, with state value 7.
    repeatName = AlarmScheduler2.decodeText("");

    stateValue = 7;

    repeat = (Repeat) repeats.get(repeatName);

    repeatAfter = repeat.getRepeatAfter();

    entry = null;

    try {
      if (repeat.isOnStartUp()) {
        if (!repeatName.equals(dayName)) {
          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  0,
                  0,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }

        else {

          int minute = Integer.parseInt(DateFormatting.getMinute());

          int hour = Integer.parseInt(DateFormatting.getHour());

          entry =
              new KeyedAlarmEntry(
                  repeatAfter,
                  minute,
                  hour,
                  stateValue,
                  this.listener,
                  alarmTag,
                  new StringBuffer().append(basePrefix).append(idSequence.nextNumber())
                      .toString());

          repeat.setUniqueId(entry.getValue());

        }
      }

      else {
        Times start = repeat.getStartTime();
        int minute = start.getMinute();
        int hour = start.getHour();

        entry =
            new KeyedAlarmEntry(
                repeatAfter,
                minute,
                hour,
                stateValue,
                this.listener,
                alarmTag,
                new StringBuffer().append(basePrefix).append(idSequence.nextNumber()).toString());

        repeat.setUniqueId(entry.getValue());
      }
    }

    catch (Exception e) {
    }

    try {
      if (entry != null) {
        this.host.validate(entry);
      }
    }
    catch (PastDateException e) {
    }

    return true;
  }

  public Hashtable getTimes() {
    return getTimesByDay();
  }

  /**
   * Slot index rules are those of getSlot: 0 to 2, with any other index throwing.
   */
  public int getTimeField(int slot) {
    return getSlot(slot);
  }

  /**
   * Goes through setSlot, so a value of 0 also clears startupOnly.
   */
  public void setTimeField(int slot, int value) {
    setSlot(slot, value);
  }

  /**
   * Returns the startup-only flag.
   */
  public boolean isActive() {
    return isStartupOnly();
  }

  /**
   * Returns the enabled flag that controls whether scheduleAll does any work.
   */
  public boolean isRepeatLoop() {
    return isEnabled();
  }

  public void setRepeatLoop(boolean in) {
    setEnabled(in);
  }

  /**
   * Records the state and also pushes it to the host as its level, which changes the branch that
   * scheduleAll takes next time.
   */
  public synchronized void setState(int in) {
    this.state = in;
    setHostState(in);
  }

  /**
   * Sets ignoreDay, which makes the level-2 branch pass -1 instead of today's day of the month.
   */
  public void setWrapAround(boolean in) {
    this.ignoreDay = in;
  }

  /**
   * Because save returns true on both paths, this also always reports true.
   */
  public boolean applySettings() {
    return save();
  }

  public Hashtable getTimeMap() {
    return this.timesByDay;

  }

  public Hashtable getRepeats() {
    return this.repeats;
  }

  // saves the schedule to the ini file.
  public synchronized boolean save() {
    // Writes the general values, then each day section, then each repeat section, then the startup
    // flag and slots, and finally saves the file. Both the success path and the failure path
    // return true; an exception is printed only in debug mode.
    try {

      IniFile iniFile = new IniFile(configFile);

      iniFile
          .setValue(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""), lastUpdate);

      iniFile
          .setValue(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""), isEnabled());

      // The level stored is the host's current priority, which loadSchedule reads back as mode.
      iniFile.setValue(
          AlarmScheduler2.decodeText(""),
          AlarmScheduler2.decodeText(""),
          this.getHostState());

      for (int i = 0; i < dayKeys.length; i++) {

        if (PMConf.debugEnabled) {
          System.out.println(new StringBuffer().append(AlarmScheduler2.decodeText(""))
              .append(dayKeys[i]).toString());
        }

        // Every section's day name must have a Vector in timesByDay; loadSchedule guarantees this
        // on both its success and failure paths.
        Vector vector = (Vector) timesByDay.get((String) sectionToDay.get(dayKeys[i]));

        for (int j = 0; j < vector.size(); j++) {

          Times times = (Times) vector.elementAt(j);

          // Each time becomes a key with an empty value, which is the form loadSchedule reads back
          // through getVariables.
          iniFile.setValue(dayKeys[i], times.toString(), "");
        }
      }

      for (int i = 0; i < repeatKeys.length; i++) {

        Repeat repeat = (Repeat) repeats.get((String) repeatSectionToName.get(repeatKeys[i]));

        // A repeat whose start time is null would throw here, sending save to its catch before
        // saveFile runs.
        iniFile.setValue(repeatKeys[i], AlarmScheduler2.decodeText(""), repeat.isOnStartUp());

        iniFile.setValue(repeatKeys[i], AlarmScheduler2.decodeText(""), repeat.getStartTime()
            .toString());

        iniFile.setValue(repeatKeys[i], AlarmScheduler2.decodeText(""), repeat.getRepeatAfter());
      }

      // The slots are written in the order 2, 1, 0, mirroring the order in which loadSchedule
      // reads them.
      iniFile.setValue(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""), this
          .isStartupOnly());
      iniFile.setValue(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""), this
          .getSlot(2));
      iniFile.setValue(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""), this
          .getSlot(1));
      iniFile.setValue(AlarmScheduler2.decodeText(""), AlarmScheduler2.decodeText(""), this
          .getSlot(0));

      iniFile.saveFile();
      return true;
    }

    catch (Exception e) {

      if (PMConf.debugEnabled) {
        e.printStackTrace();
      }

    }

    return true;
  }

  /**
   * Valid indexes are 0, 1 and 2; any other index throws a RuntimeException.
   */
  public int getSlot(int slot) {
    if (slot == 0) {
      return slotOne;
    }

    if (slot == 1) {
      return slotTwo;
    }

    if (slot == 2) {
      return slotThree;
    }

    throw new RuntimeException(AlarmScheduler2.decodeText(""));
  }

  /**
   * A value of 0 clears startupOnly before the index is checked, so setSlot(5, 0) clears the flag
   * and then throws.
   */
  public void setSlot(int slot, int value) {
    if (value == 0) {
      this.setStartupOnly(false);
    }

    if (slot == 0) {
      this.slotOne = value;
      return;
    }

    if (slot == 1) {
      this.slotTwo = value;
      return;
    }

    if (slot == 2) {
      this.slotThree = value;
      return;
    }

    throw new RuntimeException(AlarmScheduler2.decodeText(""));
  }

  public boolean isStartupOnly() {
    return this.startupOnly;

  }

  public void setStartupOnly(boolean value) {
    this.startupOnly = value;

  }

  /**
   * Creates a fresh Element that carries only a name; nothing else is set on it.
   */
  private Element buildElement() {
    Element e = new Element();
    e.setName(AlarmScheduler2.decodeText(""));
    return e;
  }

  /**
   * Returns the same table as getRepeats.
   */
  public Hashtable getRepeatMap() {
    return repeats;

  }

  /**
   * XORs each character with a repeating five value key.
   */
  private static String decodeText(String input) {
    // Without this guard, the do-while would index chars[0] of an empty array and throw.
    if (input.length() == 0) return input;
    char[] chars = input.toCharArray();

    int i = 0;
    do {
      // The position modulo 5 selects one of five fixed values, so positions 0 and 5 use the same
      // value. Because XOR is its own inverse, applying the method twice returns the original
      // text.
      chars[i] ^= i % 5 == 0 ? 0x4d : i % 5 == 1 ? 0x6d : i % 5 == 2 ? 0x12 : i % 5 == 3 ? 0x7 : 0x39;
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
