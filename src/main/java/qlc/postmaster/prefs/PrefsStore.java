/*
 * Keeps two string lists and an enabled flag for each in static fields, loaded from and saved to
 * an ini file under the log directory. loadIni fills the flags and lists from ini sections, the
 * add and remove methods edit the lists in memory, isInFirstList and isInSecondList answer lookups
 * only while the matching flag is on, and saveConfig writes everything back. Section and key names
 * come from a private XOR decoder. When PostmasterConfig.debugMode is set, loading and saving skip
 * most of their work.
 */
package qlc.postmaster.prefs;

import java.io.PrintWriter;
import java.util.ArrayList;

import postmaster.client.PMConf;
import qlc.postmaster.util.report.ListReport;
import qlc.qsm.config.Element;
import qlc.qsm.config.QSMConfiguration;
import qlc.qsm.util.IniFile;

/**
 * This holds the lists and the enabled values
 */
public class PrefsStore {

    /**
     * The same file is read by loadIni and loadElement and written by saveConfig, so section and
     * key names must stay in step across them.
     */
    private static String iniPath = PMConf.getLogDir() + decodeString("");

    /**
     * Both flags start off, so lookups return false until loadIni or a setter turns them on.
     */
    private static boolean enabled = false;
    private static boolean altEnabled = false;
    /**
     * Null until loadIni or an add method creates them; the getters hide null behind an empty
     * list.
     */
    private static ArrayList firstList;
    private static ArrayList secondList;
    /**
     * Written by saveConfig as the first value in the file.
     */
    private static String defaultValue = decodeString("");

    /**
     * Read an Element object from the ini file
     * @return elem Element that was read from the ini file
     */
    public static Element loadElement() {
        // The debug switch is copied to a local once; when it is set, the file is not parsed and a
        // new, empty Element is returned.
        final boolean debug = PostmasterConfig.debugMode;

        boolean toDebug = debug;
        Element elem = new Element();
        try {
            if (!toDebug) {
                if (PMConf.debugEnabled) System.out.println(decodeString("")
                        + iniPath);
                elem = QSMConfiguration.getQSMConfigurationClear(iniPath);
            }
        } catch (Exception e) {
           // Fallback when parsing throws: elem is still the fresh Element, so it gets a decoded
           // name and two named children, giving callers a minimal tree.
           try {
               elem.setName(decodeString(""));
               Element elem2 = new Element();
               elem2.setName(decodeString(""));
               Element elem3 = new Element();
               elem3.setName(decodeString(""));
               elem.addChild(elem2);
               elem.addChild(elem3);
            } catch (NullPointerException npe) {
                if (PMConf.debugEnabled) System.out.println(decodeString(""));
            }
        }
        return elem;
    }

    /**
     * Delegates entirely to ListReport and returns true; exceptions from printReport propagate to
     * the caller.
     */
    public static boolean writeReport(PrintWriter out) {
        new ListReport().printReport(out);
        return true;
    }

    /**
     * Reads the ini file and sets up the object
     */
    public static boolean loadIni() {
        // Loads the ini file, reads the first flag and collects every variable name of one section
        // as firstList, then does the same for the second flag and secondList.
        final boolean debug = PostmasterConfig.debugMode;
        if (PMConf.debugEnabled) System.out.println(decodeString(""));
        boolean toDebug = debug;
        try {
            IniFile ini = new IniFile(iniPath);
            ini.loadFile();
            enabled = ini.getValueAsBoolean(decodeString(""),
                    decodeString(""));
            // The list is rebuilt from scratch, so entries added in memory before a reload are
            // discarded.
            firstList = new ArrayList();
            String[] vars = ini.getVariables(decodeString(""));

            for (int i = 0; i < vars.length; i++) {
                // With the debug switch set, no names are added, leaving firstList empty.
                if (!toDebug) {
                    firstList.add(vars[i]);
                    if (PMConf.debugEnabled)
                        System.out.println(decodeString("") + vars[i]);
                }
            }
            secondList = new ArrayList();
            altEnabled = ini.getValueAsBoolean(decodeString(""),
                    decodeString(""));
            String[] vars2 = ini.getVariables(decodeString(""));
            for (int i = 0; i < vars2.length; i++) {
                if (!toDebug) {
                    secondList.add(vars2[i]);
                }
                if (PMConf.debugEnabled)
                    System.out.println(decodeString("") + vars2[i]);
                // In debug mode only the first name is logged before the loop stops, and
                // secondList stays empty.
                if (toDebug)
                    break;
            }
            return true;
        } catch (Exception e) {
            // With the debug switch off, a failure returns false after an optional stack trace;
            // flags and lists keep whatever was set before the exception.
            boolean result = PMConf.debugEnabled;
            if (!toDebug) {
                if (result) e.printStackTrace();
                result = false;
            }
            return result;
        }
    }

    /**
     * Sets the enabled flag
     * @param value boolean enabled value
     */
    public static void setEnabled(boolean value) {
        // Only memory changes; saveConfig must run for the value to reach the file.
        enabled = value;
        if (PMConf.debugEnabled) System.out.println(decodeString("") + enabled);
    }

    /**
     * Sets the alt enabled flag
     * @param value boolean enabled value
     */
    public static void setAltEnabled(boolean value) {
        // As with setEnabled, persisting the value needs saveConfig.
        altEnabled = value;
        if (PMConf.debugEnabled) System.out.println(decodeString("") + altEnabled);
    }

    /**
     * Is the first list enabled
     */
    public static boolean isEnabled() {
        // Logs the value on every call, including the calls made by isInFirstList.
        if (PMConf.debugEnabled) System.out.println(decodeString("") + enabled);
        return enabled;
    }

    /**
     * Is the second list enabled
     */
    public static boolean isAltEnabled() {
        if (PMConf.debugEnabled) System.out.println(decodeString("") + altEnabled);
        return altEnabled;
    }

    /**
     * Add to first list
     * @param obj String to add to first list
     */
    public static void addToFirstList(String obj) {
        if (PMConf.debugEnabled) System.out.println(decodeString("") + obj);
        // Creates the list lazily; the duplicate test uses the argument as given, while the stored
        // copy is trimmed.
        if (firstList == null) firstList = new ArrayList();
        if (!firstList.contains(obj)) firstList.add(obj.trim());
    }

    /**
     * Add to second list
     * @param obj String to add to second list
     */
    public static void addToSecondList(String obj) {
        if (PMConf.debugEnabled) System.out.println(decodeString("") + obj);
        // The same lazy creation and duplicate rules as addToFirstList apply to the second list.
        if (secondList == null) secondList = new ArrayList();
        if (!secondList.contains(obj)) secondList.add(obj.trim());
    }

    /**
     * Remove from the first list
     * @param obj String to remove from the first list
     */
    public static void removeFromFirstList(String obj) {
        final boolean debug = PostmasterConfig.debugMode;
        // Trimming first matches the trimmed form that the add methods store, so callers can pass
        // the same padded string they added.
        obj = obj.trim();
        if (PMConf.debugEnabled) System.out.println(decodeString("") + obj);
        if (firstList == null) {
            if (PMConf.debugEnabled) System.out.println(decodeString(""));
            return;
        }
        boolean toDebug = debug;
        // Removes only the first matching entry by index and returns, so any later duplicates
        // remain; a null list was already treated as a no-op above.
        for (int i = 0; toDebug || (i < firstList.size()); i++) {
            Object o = firstList.get(i);
            if (toDebug)
                return;
            if (o.equals(obj)) {
                firstList.remove(i);
                return;
            }
        }
    }

    /**
     * Remove from the second list
     * @param obj String to remove from the second list
     */
    public static void removeFromSecondList(String obj) {
        final boolean debug = PostmasterConfig.debugMode;
        obj = obj.trim();
        if (PMConf.debugEnabled) System.out.println(decodeString("") + obj);
        if (secondList == null) {
            if (PMConf.debugEnabled) System.out.println(decodeString(""));
            return;
        }
        boolean toDebug = debug;
        // Mirrors removeFromFirstList for secondList, including stopping after the first match.
        for (int i = 0; toDebug || i < secondList.size(); i++) {
            Object o = secondList.get(i);
            if (toDebug)
                return;
            if (o.equals(obj)) {
                secondList.remove(i);
                return;
            }
        }
    }

    /**
     * Is the value found in the first list
     * @param obj Value to search for
     */
    public static boolean isInFirstList(String obj) {
        // A disabled flag wins over list contents, so a stored value still yields false. When
        // enabled, firstList must already exist, as created by loadIni or addToFirstList.
        if (!isEnabled()) {
            return false;
        } else if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + obj + " " + firstList.contains(obj.trim()));
        }
        // The argument is trimmed before matching, so "  a " finds a stored "a".
        return firstList.contains(obj.trim());
    }

    /**
     * Is the value found in the second list
     * @param obj Value to search for
     */
    public static boolean isInSecondList(String obj) {
        // Same rule for the second list, gated by altEnabled.
        if (!isAltEnabled()) {
            return false;
        } else if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + obj + " "
                    + secondList.contains(obj.trim()));
        }
        return secondList.contains(obj.trim());
    }

    /**
     * Returns the first list
     * @return ArrayList of the first list
     */
    public static ArrayList getFirstList() {
        // Returns the live list, so caller changes affect later lookups and saves; the empty
        // fallback is not stored, so additions to it are lost.
        if (firstList != null) return firstList;
        return new ArrayList();
    }

    /**
     * Returns the second list
     * @return ArrayList of the second list
     */
    public static ArrayList getSecondList() {
        // Same live-list and unstored-fallback behaviour as getFirstList.
        if (secondList != null) return secondList;
        return new ArrayList();
    }

    /**
     * Saves the configuration
     * @return boolean always true
     */
    public static boolean saveConfig() {
        // Writes the default value and the first flag, each firstList entry as a variable name
        // with an empty value, then the second flag and the secondList entries, the layout loadIni
        // reads back.
        final boolean debug = PostmasterConfig.debugMode;
        try {
            if (PMConf.debugEnabled) System.out.println(decodeString(""));
            IniFile iniFile = new IniFile(iniPath);
            iniFile.setValue(decodeString(""),
                    decodeString(""), defaultValue);
            iniFile.setValue(decodeString(""),
                    decodeString(""), enabled);
            boolean toDebug = debug;
            if (!toDebug) {
                if (firstList != null && !firstList.isEmpty()) {
                    // Inside this branch toDebug is false, so the loop visits each entry once.
                    for (int i = 0; toDebug || (i < firstList.size()); i++) {
                        if (!toDebug) {
                            if (PMConf.debugEnabled) {
                                System.out.println(decodeString("") + firstList.get(i).toString());
                            }
                            iniFile.setValue(decodeString(""),
                                    (String) firstList.get(i), "");
                        }
                    }
                }
                iniFile.setValue(decodeString(""), decodeString(""), altEnabled);
                if (secondList != null && !secondList.isEmpty()) {
                    for (int i = 0; toDebug || i < secondList.size(); i++) {
                        if (!toDebug) {
                            if (PMConf.debugEnabled) {
                                System.out.println(decodeString("") + secondList.get(i).toString());
                            }
                            iniFile.setValue(decodeString(""),
                                    (String) secondList.get(i), "");
                        }
                    }
                }
            } else if (firstList != null) {
                // With the debug switch set and firstList present, the method returns before
                // saveFile and nothing is written; with firstList null, only the first two values
                // are saved.
                return true;
            }
            iniFile.saveFile();
        } catch (Exception e) {
            // Failures are only logged, so the method reports true even when the file was not
            // written.
            if (PMConf.debugEnabled) e.printStackTrace();
        }
        return true;
    }

    /**
     * Uses the same position-mod-5 XOR scheme as ConfigHolder but with its own key values;
     * applying it twice restores the input.
     */
    private static String decodeString(String ds) {
        if (ds.length() == 0) return ds;
        char[] cca = ds.toCharArray();
        int i = 0;
        int last = cca.length;
        boolean valid = last > 1;
        for (;;) {
            if (valid) {
                if (i < last) {
                    valid = false;
                } else {
                    return new String(cca);
                }

            } else {
                int j = i++;
                char ccj = cca[j];
                char tmp = 0;
                switch (j % 5) {
                case 0:
                    tmp = 'b';
                    break;
                case 1:
                    tmp = (char) 28;
                    break;
                case 2:
                    tmp = 'z';
                    break;
                case 3:
                    tmp = 'C';
                    break;
                default:
                    tmp = 'R';
                }
                cca[j] = (char) (ccj ^ tmp);

                valid = last != 0;
            }
        }
    }
}
