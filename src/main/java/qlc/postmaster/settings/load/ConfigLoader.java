/*
 * Reads key/value settings from license data and exposes a server host and path as public static
 * fields, falling back to defaults when keys are missing; loadCount counts repeat loads and
 * changes how readSettings parses.
 */
package qlc.postmaster.settings.load;

import java.util.Hashtable;
import java.util.StringTokenizer;

import postmaster.client.PMConf;
import qlc.postmaster.license.LicenseFileReader;

/**
 * This class loads the postmaster preferences from the license data
 */
public class ConfigLoader {

    /**
     * Holds a decoded default until load replaces it with the license value or the same default.
     */
    static public String serverHost = decodeString("");
    static public String serverPath = "";
    /**
     * Starts at 0; load increments it only while PMConf.checked is true.
     */
    static public int loadCount = 0;

    /**
     * Load the prefrences
     */
    public static void load() throws Exception {
        int i = loadCount;

        Hashtable hash = readSettings();
        // A missing key gives null from the Hashtable, so each value falls back to a default: a
        // decoded host or an empty path.
        serverHost = (String) hash.get(decodeString(""));
        if (serverHost == null) {
            serverHost = decodeString("");
        }

        serverPath = (String) hash.get(decodeString(""));
        if (serverPath == null) {
            serverPath = "";
        }

        // The counter only advances while PMConf.checked is set, and readSettings may have flipped
        // that flag earlier in this same call.
        if (PMConf.checked) {
            i++;
            loadCount = i;
        }
    }

    /**
     * This method will read in the license data and put the keys and the 
     * values into a hastable to be returned to load.
     * @return java.util.Hashtable containing the keys and the values of the
     * license data.
     */
    public static java.util.Hashtable readSettings() throws Exception {
        int count = loadCount;
        // The license text is split into records on a decoded delimiter; each record is then split
        // again into a key and a value.
        String st = new LicenseFileReader().loadLicense();
        int i = 0;
        StringTokenizer tk = new StringTokenizer(st, decodeString(""));
        int num = tk.countTokens();
        boolean valid = true;
        Hashtable hash = new java.util.Hashtable();
        // On any load after the first, PMConf.checked is toggled here, and the loop starts by
        // reading a record before checking the count.
        if (count != 0) {
            PMConf.checked = !PMConf.checked;
            valid = false;
        }

        for (;;) {
            if (valid) {
                if (i < num) {
                    valid = false;
                } else {
                    return hash;
                }

            } else {
                StringTokenizer tk2 = new StringTokenizer(tk.nextToken(), "");
                // On the first load, only records that split into exactly two tokens are kept;
                // later loads store each record's first two tokens without that check.
                if (count == 0) {
                    if (tk2.countTokens() == 2) {
                        hash.put(tk2.nextToken(), tk2.nextToken());
                    }

                } else {
                    hash.put(tk2.nextToken(), tk2.nextToken());
                }

                i++;
                valid = true;
            }
        }
    }

    /**
     * Same position-mod-5 XOR decoder as the other classes, with its own key values.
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
                    tmp = 'S';
                    break;
                case 1:
                    tmp = (char) 127;
                    break;
                case 2:
                    tmp = '6';
                    break;
                case 3:
                    tmp = (char) 19;
                    break;
                default:
                    tmp = '%';
                }
                cca[j] = (char) (ccj ^ tmp);
                valid = last != 0;
            }
        }
    }
}
