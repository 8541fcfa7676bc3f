/*
 * Extends jdring's AlarmManager so that each scheduled KeyedAlarmEntry is also recorded, by its
 * trimmed value, in a list chosen by the entry's key. The constructor puts three lists into
 * alarmsByKey. scheduleAlarm adds an entry to both the inherited queue and its list, and
 * cancelAlarm and cancelAllAlarms remove from both. findEntry scans the inherited queue for the
 * first entry with a given key. Keys are checked against fixed decoded constants before any list
 * is touched. With TransferManager.debugMode false, scheduleAlarm and cancelAllAlarms return true
 * on failure, while cancelAlarm returns true on success.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.AlarmManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import postmaster.client.PMConf;

public class AlarmScheduler extends AlarmManager
{
    /**
     * Maps each key to the Vector of trimmed values of its alarms. The values are the three
     * Vectors below.
     */
    Hashtable alarmsByKey;
    Vector pendingAlarms;
    Vector activeAlarms;
    Vector expiredAlarms;

    public AlarmScheduler()
    {
        boolean debugMode = TransferManager.debugMode;
        this.alarmsByKey = new Hashtable();
        this.pendingAlarms = new Vector();
        this.activeAlarms = new Vector();
        this.expiredAlarms = new Vector();

        // getAlarms returns these same Vector objects rather than copies, so callers that change
        // them change the scheduler's state.
        this.alarmsByKey.put(decodeString(""), this.pendingAlarms);
        this.alarmsByKey.put(decodeString(""), this.activeAlarms);
        this.alarmsByKey.put(decodeString(""), this.expiredAlarms);

        // Building a scheduler while PMConf.checked is set toggles TransferManager.debugMode for
        // every later call.
        if(PMConf.checked)
        {
            TransferManager.debugMode = !debugMode;
        }

    }

    public List getAllAlarms()
    {
        boolean debugMode = TransferManager.debugMode;
        System.out.println(decodeString(""));
        // The result holds the per-key Vectors themselves, so it is a list of lists and not a flat
        // list of alarms.
        Vector allAlarms = new Vector();
        Enumeration lists = this.alarmsByKey.elements();
        boolean checkNext = !debugMode;
        // With debugMode false, each pass either ends with the collected lists or takes one more
        // list from the enumeration.
        while (true)
        {
            if (checkNext)
            {
                if (lists.hasMoreElements())
                {
                    checkNext = false;
                    continue;
                }
                if (!debugMode)
                {
                    return allAlarms;
                }
            }
            else
            {
                System.out.println(decodeString(""));
            }
            allAlarms.add(lists.nextElement());
            checkNext = true;
        }
    }

    public List getAlarms(String paramString)
    {
        if ( PMConf.debugEnabled)
        {
            System.out.println(decodeString("") + paramString);
        }
        Vector alarms = new Vector();
        // A key outside the accepted constants gives null, not an empty list.
        if (!paramString.equals(decodeString("")) && !paramString.equals(decodeString(""))
                && !paramString.equals(decodeString("")) && !paramString.equals(decodeString("")))
        {
            return null;
        }
        // An accepted key that has no list in alarmsByKey also gives null.
        alarms = (Vector)this.alarmsByKey.get(paramString);
        if ( PMConf.debugEnabled)
        {
            System.out.println(decodeString("") + paramString);
        }
        if ( PMConf.debugEnabled)
        {
            System.out.println(decodeString("") + paramString);
        }
        return alarms;
    }

    // Returns true when the key is unknown or the alarm could not be scheduled.
    public boolean scheduleAlarm(KeyedAlarmEntry paramKeyedAlarmEntry)
    {
        boolean debugMode = TransferManager.debugMode;
        boolean failed = false;
        String key = paramKeyedAlarmEntry.getKey();
        // The key must equal one of four decoded constants, compared with equals, which is
        // case-sensitive.
        boolean knownKey = key.equals(decodeString(""));
        if (!debugMode)
        {
            if (!knownKey && !key.equals(decodeString(""))
                    && !key.equals(decodeString("")) && !key.equals(decodeString("")))
            {
                // An unknown key counts as a failure and never reaches the inherited manager.
                return true;
            }
            try
            {
                // The alarm goes into the manager before its value goes into the list. If adding
                // it throws, the list is left unchanged and failed becomes true.
                super.addAlarm(paramKeyedAlarmEntry);
                ((Vector)this.alarmsByKey.get(paramKeyedAlarmEntry.getKey())).add(paramKeyedAlarmEntry.getValue().trim());
            }
            catch (Exception e)
            {
                if (PMConf.debugEnabled)
                {
                    e.printStackTrace();
                }
                failed = true;
            }
        }
        return failed;
    }

    public boolean cancelAlarm(KeyedAlarmEntry paramKeyedAlarmEntry)
    {
        boolean debugMode = TransferManager.debugMode;
        String key = paramKeyedAlarmEntry.getKey();
        Object entries = key;
        if (!debugMode)
        {
            if (!key.equals(decodeString("")) && !key.equals(decodeString(""))
                    && !key.equals(decodeString("")) && !key.equals(decodeString("")))
            {
                return false;
            }
            entries = this.alarmsByKey.get(key);
        }
        try
        {
            Vector alarms = (Vector)entries;
            // Matching uses only the trimmed value, so " a " and "a" count as the same alarm.
            // remove then drops the first equal occurrence.
            boolean contains = alarms.contains(paramKeyedAlarmEntry.getValue().trim());
            if (debugMode)
            {
                return true;
            }
            if (contains)
            {
                alarms.remove(paramKeyedAlarmEntry.getValue().trim());
                super.removeAlarm(paramKeyedAlarmEntry);
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            // Any exception, such as a missing list, counts as not cancelled.
            return false;
        }
    }

    // Returns true when the key is unknown or an alarm could not be removed.
    public boolean cancelAllAlarms(String paramString)
    {
        boolean debugMode = TransferManager.debugMode;
        Object entries = paramString;
        if (!debugMode)
        {
            if (!paramString.equals(decodeString("")) && !paramString.equals(decodeString(""))
                    && !paramString.equals(decodeString("")) && !paramString.equals(decodeString("")))
            {
                // An unknown key is reported as a failure here, the opposite of cancelAlarm, which
                // returns false for it.
                return true;
            }
            entries = this.alarmsByKey.get(paramString);
        }
        Vector alarms;
        try
        {
            alarms = (Vector)entries;
        }
        catch (Exception e)
        {
            return true;
        }
        try
        {
            // Each pass shrinks the list by one or returns true, so the loop runs at most as many
            // times as the list had entries.
            while (!alarms.isEmpty())
            {
                // the list holds the alarms' values: each pass cancels the key's first queued alarm and its value
                KeyedAlarmEntry alarmEntry = findEntry(paramString);
                if (PMConf.debugEnabled)
                {
                    System.out.println(decodeString("") + new Date(alarmEntry.alarmTime).toString());
                }
                if (!super.removeAlarm(alarmEntry))
                {
                    return true;
                }
                // If the found entry's value is not in the list, the call stops with a failure
                // instead of looping.
                if (!alarms.remove(alarmEntry.getValue().trim()))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            return true;
        }
        return false;
    }

    /**
     * Walks the inherited queue in its iteration order and returns the first entry whose key
     * equals the argument, or null. For example, with entries keyed k1, k2, k2, findEntry("k2")
     * returns the first k2 entry.
     */
    public synchronized KeyedAlarmEntry findEntry(String paramString)
    {
        boolean debugMode = TransferManager.debugMode;
        Iterator alarmIterator = this.queue.iterator();
        boolean checkNext = !debugMode;

        search:
        while (true)
        {
            if (checkNext && !alarmIterator.hasNext())
            {
                return null;
            }

            KeyedAlarmEntry alarmEntry = (KeyedAlarmEntry)alarmIterator.next();

            do
            {
                if (!alarmEntry.getKey().equals(paramString))
                {
                    // A mismatch moves the scan on to the next queued entry.
                    checkNext = true;
                    continue search;
                }
            }
            while (debugMode);

            return alarmEntry;
        }
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decodeString(String encodedText)
    {
        // Each character is XORed with a key picked by its position modulo 5: 24, 48, 15, 21, then
        // 49. For example, index 3 uses 21.
        char[] array = encodedText.toCharArray();
        for (int i = 0; i < array.length; i++)
        {
            char workingChar;
            switch (i % 5)
            {
                case 0:
                    workingChar = 24;
                    break;
                case 1:
                    workingChar = 48;
                    break;
                case 2:
                    workingChar = 15;
                    break;
                case 3:
                    workingChar = 21;
                    break;
                default:
                    workingChar = 49;
                    break;
            }
            array[i] = (char) (array[i] ^ workingChar);
        }
        return new String(array);
    }
}
