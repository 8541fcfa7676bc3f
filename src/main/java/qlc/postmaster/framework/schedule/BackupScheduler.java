/*
 * Backs up the log directory when an alarm fires, and passes job listing, adding and removing on
 * to a TransferManager. load(Configuration) must run first, because it stores the configuration
 * and builds the AlarmScheduler2 worker that save and handleAlarm rely on. When an alarm fires,
 * handleAlarm may swap the firing entry for a new one built from the worker's state, and then
 * calls backupFiles. backupFiles copies each non-empty, readable log file into a dated directory
 * under the config directory. TransferManager.debugMode turns off most of these steps and checks.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.AlarmEntry;
import fr.dyade.jdring.AlarmListener;
import fr.dyade.jdring.PastDateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.Configurable;
import qlc.qsm.config.Configuration;
import qlc.qsm.util.DateFormatting;
import qlc.qsm.util.Utils;

public class BackupScheduler implements JobStore, AlarmListener, Configurable {

    /**
     * Set by setLevel and returned unchanged by getPriority; nothing else in this class reads it.
     */
    private int interval;
    /**
     * Starts as the manager given to the constructor, but each validate call replaces it with the
     * registered instance, so later calls use whichever was fetched last.
     */
    private TransferManager scheduler;
    /**
     * Null until load(Configuration) succeeds; save and handleAlarm dereference it, so they need
     * that call first.
     */
    private AlarmScheduler2 worker;
    private Configuration config;
    Thread thread;

    public BackupScheduler(TransferManager sched) {
        scheduler = sched;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }

    // <editor-fold defaultstate="collapsed" desc=" config ">
    public boolean load() {
        // Only the overload that takes a Configuration is usable; this one always throws.
        throw new UnsupportedOperationException(decodeString(""));
    }

    public boolean load(Configuration aconfig) {
        config = aconfig;
        try {
            // Any exception while building the worker becomes a false result and leaves worker as
            // it was.
            worker = new AlarmScheduler2(this);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so that concurrent saves run one at a time on this object's monitor; it always
     * returns true, so a failure shows only as an exception from worker.save.
     */
    public synchronized boolean save() {
        worker.save();
        return true;
    }
    // </editor-fold>

    public Vector listJobs() {
        // The result is copied into a new Vector with trimmed capacity, so callers get a
        // collection separate from the manager's list.
        List _jobs = scheduler.findTransfers(decodeString(""));
        Vector jobs = new Vector(_jobs);
        jobs.trimToSize();

        return jobs;
    }

    public boolean validate(KeyedAlarmEntry alarm) throws PastDateException {
        scheduler =
                (TransferManager) PostMasterBootstrap.getRegistered(decodeString(""));
        // Returns the result of addTransfer, and a PastDateException from it propagates to the
        // caller.
        return scheduler.addTransfer(alarm);
    }

    public boolean canSchedule(String id) {
        // Removes the transfer with this id and returns whether the manager reports a removal.
        return scheduler.removeTransfer(id);
    }

    public boolean isBusy() {
        // Asks the manager to remove all matching transfers and returns its result.
        return scheduler.removeAllTransfers(decodeString(""));
    }

    public int getPriority() {
        return interval;
    }

    public void setLevel(int level) {
        interval = level;
    }

    public void handleAlarm(AlarmEntry alarm) {
        // Only KeyedAlarmEntry instances are expected here; any other AlarmEntry makes this cast
        // throw ClassCastException.
        KeyedAlarmEntry aEntry = (KeyedAlarmEntry) alarm;

        String s = aEntry.getValue().toUpperCase();

        String signature = s.substring(0,
                s.indexOf(""));

        // In debug mode an alarm does nothing: no rescheduling and no backup.
        if (!TransferManager.debugMode) {
            if (signature.equals(decodeString(""))) {
                try {
                    int dt = worker.getState();
                    // Appending the current time in milliseconds gives entries made at different
                    // milliseconds different keys.
                    String keyB = decodeString("") + System.currentTimeMillis();
                    KeyedAlarmEntry bEntry =
                            new KeyedAlarmEntry(dt, true, this, decodeString(""), keyB);
                    // The firing entry is removed by its value before the replacement is added.
                    canSchedule(aEntry.getValue());
                    scheduler.addTransfer(bEntry);

                } catch (Exception e) {
                }
            }
            // backup files
            try {
                // Backup runs whether or not the signature matched, and its exceptions are
                // swallowed so a failed backup does not escape handleAlarm.
                backupFiles();
            } catch (Exception e) {
            }
        }
    }

    // copies the files of the log directory into a dated backup directory under the config directory
    public void backupFiles() throws IOException {

        String log = PMConf.getLogDir();
        File logDir = new File(log);
        boolean canBackup = logDir.exists();

        // Outside debug mode, a missing log directory or one that is not a directory throws; in
        // debug mode only the existence result is checked below.
        if (!TransferManager.debugMode) {
            if (!canBackup) {
                throw new IOException(decodeString(""));
            }
            canBackup = logDir.isDirectory();
        }
        if (!canBackup) {
            throw new IOException(decodeString(""));
        }

        // Now copy log files to config dir in a backup dir (naming depending on current date)
        String config = PMConf.getConfigDir();
        // create backup dir (by date)
        File configDir = new File(config);
        canBackup = configDir.exists();

        // Outside debug mode, a config directory that is missing or not a directory ends the
        // backup silently instead of throwing.
        if (!TransferManager.debugMode) {
            if (!canBackup) {
                return;
            }
            canBackup = configDir.isDirectory();
        }
        if (!TransferManager.debugMode) {
            if (!canBackup) {
                return;
            }
            try {
                // The formatted date is appended to the config path, and mkdir failures are
                // ignored, so an existing directory of that name is reused; in debug mode the path
                // is left as is and copies go straight into the config directory.
                config += "" + DateFormatting.getDateFormatted(new Date());
                File configNew = new File(config);
                configNew.mkdir();
            } catch (Exception e) {
            }
        }
        File[] list = logDir.listFiles();
        int sz = list.length;
        // Gathers the log files that were skipped or failed to copy.
        Vector fami = new Vector();
        File logFile = null;
        boolean proceed = false;
        // let's go copy!
        for (int i = 0; i < sz; i++) {

            try {
                logFile = list[i];
                if (!(proceed = logFile.exists())) {
                    if (!TransferManager.debugMode) {
                        fami.add(logFile);
                        continue;
                    }
                }
                if (!TransferManager.debugMode) {
                    if (!(proceed = logFile.isFile())) {
                        fami.add(logFile);
                        continue;
                    }
                    if (!(proceed = logFile.canRead())) {
                        if (PMConf.debugEnabled) {
                            System.out.println(decodeString("") + logFile + decodeString(""));
                        }
                        fami.add(logFile);
                        continue;
                    }
                }
                // Zero-length files are skipped in every mode, so an empty log gets no backup
                // copy.
                if (!(proceed = logFile.length() != 0L)) {
                    if (PMConf.debugEnabled) {
                        System.out.println(decodeString("") + logFile + decodeString(""));
                    }
                    fami.add(logFile);
                    continue;
                }

            } catch (Exception e) {
                // In debug mode an exception in these checks falls through to the copy attempt
                // instead of skipping the file.
                if (!TransferManager.debugMode) {
                    fami.add(logFile);
                    continue;
                }
            }

            // the file is readable and not empty: copy it into the backup directory
            try {
                FileInputStream in = null;
                FileOutputStream out = null;

                try {
                    // Each copy keeps the log file's name, and FileOutputStream truncates any file
                    // of that name already in the backup directory.
                    String f = config + File.separator + logFile.getName();
                    File outFile = new File(f);
                    in = new FileInputStream(logFile);
                    out = new FileOutputStream(outFile);
                } catch (Exception ex) {
                }
                Utils u = new Utils();
                try {
                    // Copy errors are ignored, so a partly written copy stays in the backup
                    // directory.
                    u.copyStream(in, out);
                } catch (IOException e) {
                }
                try {
                    in.close();
                    out.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                fami.add(logFile);
            }
        }

    }

    private int parseMinute(String s) throws Exception {
        // Expects exactly two tokens and returns the second as the minute, accepting 0 to 60
        // inclusive; a wrong token count, a non-number or an out-of-range value throws.
        StringTokenizer st = new StringTokenizer(s, "");
        if (st.countTokens() != 2) {
            throw new Exception(decodeString(""));
        }
        st.nextToken();
        int minute = Integer.parseInt(st.nextToken());
        if ((minute > 60) || (minute < 0)) {
            throw new Exception(decodeString(""));
        }
        return minute;
    }

    private int parseHour(String s) throws Exception {
        // Expects exactly two tokens and returns the first as the hour, from 0 to 23; other token
        // counts, non-numbers and out-of-range values throw.
        StringTokenizer st = new StringTokenizer(s, "");
        if (st.countTokens() != 2) {
            throw new Exception(decodeString(""));
        }
        int hour = Integer.parseInt(st.nextToken());
        if ((hour > 23) || (hour < 0)) {
            throw new Exception(decodeString(""));
        }
        return hour;
    }

    public AlarmScheduler2 getStore() {
        return worker;
    }

    private static String decodeString(String msg) {
        // An empty argument is returned unchanged.
        if (msg.length() == 0) return msg;
        int size = msg.length();
        boolean s = (size > 1);
        char[] result = msg.toCharArray();
        int j = 0;
        // The flag s alternates between the end check and the step that XORs result[j] with
        // getKey(j), so every character is transformed once and the loop returns when j reaches
        // the length.
        while (true) {
            if (s) {
                if (j >= size) {
                    return new String(result);
                }
                s = false;
            } else {
                result[j] = (char) (result[j] ^ getKey(j));
                j = j + 1;
                s = size != 0;
            }
        }
    }

    private static char getKey(int j) {
        // The key repeats with a period of five over the character index.
        switch (j % 5) {
            case 0:
                return (char) 29;
            case 1:
                return (char) 46;
            case 2:
                return (char) 7;
            case 3:
                return (char) 112;

            case 4:
            default:
                return (char) 16;
        }

    }
}
