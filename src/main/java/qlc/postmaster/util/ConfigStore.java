/*
 * Keeps program settings in one shared Properties table, which is first filled with built-in
 * defaults and then overlaid with a properties file in the log directory that PMConf reports. The
 * single ConfigStore is created on the first getInstance call, and its constructor runs load, so
 * every read goes through a table that is already filled. When the file cannot be read, or a
 * looked-up key is absent, doRecreatePropFile rewrites the whole file from the current table
 * values joined with fixed text. setValue and removeValue change only the in-memory table. Every
 * string literal passes through decrypt, which XORs each character with a repeating five-value
 * key.
 */
package qlc.postmaster.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Properties;

import postmaster.client.PMConf;

public class ConfigStore {
    /**
     * Declared above configPath because static fields initialize in text order; if it were moved
     * below, it would still be null when configPath is built, and the path would contain the text
     * null.
     */
    private static String fileSeparator  = File.separator;
    private static boolean recreating    = false;
    /**
     * Static, so every method reads the table that the constructor most recently created.
     */
    static Properties properties         = null;
    /**
     * Computed once, when the class initializes, so a log directory that PMConf reports later is
     * not picked up.
     */
    static String configPath             = PMConf.getLogDir() + fileSeparator + decrypt("");
    static ConfigStore instance          = null;

    public static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }
    private ConfigStore() {
        // The table must exist before load writes the defaults into it.
        properties = new Properties();
        load();
    }
    /**
     * Defaults go in first so that keys read from the file replace them, while keys the file lacks
     * keep their default. Any exception, such as a missing file or a malformed escape, prints a
     * message and rewrites the file from whatever the table holds: the defaults plus any keys
     * loaded before the failure.
     */
    private void load() {
    	FileInputStream fis = null;
        try {
            loadDefValues();// load default values into property object
            fis = new FileInputStream(configPath);
            properties.load(fis);
        }
        catch (Exception e) {
            System.out.println(decrypt(""));
            doRecreatePropFile();
        }
    }
    /**
     * Keys are trimmed, so " a " and "a" find the same entry, and a null key throws
     * NullPointerException. A missing key triggers a full rewrite of the file, but the rewrite
     * does not add the key to the table, so the second lookup can still return null.
     */
    public String getValue(String key) {
        if (properties.get(key.trim()) == null) {
            doRecreatePropFile();
        }
        return (String) properties.get(key.trim());
    }

    /**
     * The rewrite on a missing key happens only when DefinedLogConfig.debugMode is 0. The stored
     * text is trimmed and parsed as a decimal int. Text that does not parse, such as "5s", or that
     * overflows, such as "3000000000", throws NumberFormatException and leaves the result at 5000.
     * A stored " 250 " returns 250.
     */
    public int getIntValue(String key) {
        String temp = null;
        if (DefinedLogConfig.debugMode == 0) {
            if (properties.get(key.trim()) == null) {
                doRecreatePropFile();
            }
        }
        temp = (String) properties.get(key.trim());
        int timeInMillis = 5000;
        try {
            timeInMillis = (new Integer(temp.trim())).intValue();
        } catch (NumberFormatException nfe){
            // keep the default value
        }

        return (timeInMillis);
    }

    /**
     * Both enumerations walk the live table, so they include defaults the file did not override,
     * in no fixed order.
     */
    public Enumeration getAllKeys() {
        return properties.keys();
    }
    public Enumeration getAllValues() {
        return properties.elements();
    }
    public int getSize() {
        return properties.size();
    }
    /**
     * Changes only memory. The file on disk is rewritten only by doRecreatePropFile, which writes
     * the new value only if this key is among those it looks up.
     */
    public void setValue(String key, String value) {
        properties.setProperty(key.trim(), value);
    }
    /**
     * Removing a key makes the next getValue for it trigger a file rewrite, and that lookup
     * returns null.
     */
    public void removeValue(String key) {
        properties.remove(key.trim());
    }
    public void save() {}
    /**
     * Builds the store and, when PMConf.debugEnabled is set, prints each listed name with its
     * index and its current value. getValue is called only inside the check, so with debugging off
     * no lookup or rewrite happens.
     */
    public static void main(String[] args) {
        String[] propNames = {
            decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt("")
        };
        ConfigStore configStore = getInstance();
        for(int i=0; i<propNames.length; i++) {
            if(PMConf.debugEnabled) {
                System.out.println(decrypt("") + i+ decrypt("") + propNames[i]
                    + decrypt("") + configStore.getValue(propNames[i]));
            }
        }//end-for
    }//end-main()
    /**
     * Builds the whole file text by alternating fixed text with the current values of selected
     * keys, adds two newlines and more fixed text, then overwrites configPath with the result.
     * getProperty returns null for an absent key, and StringBuffer.append writes that as the four
     * letters null. A write failure only prints a message, and the in-memory table is unchanged in
     * either case.
     */
    private void doRecreatePropFile() {
        recreating = true;
        String content = new StringBuffer().append(decrypt(""))
                .append(properties.getProperty(decrypt(""))).append(decrypt(""))
                .append(properties.getProperty(decrypt(""))).append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt("")).append(properties.getProperty(decrypt("")))
                .append(decrypt("")).append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt("")))
                .append(decrypt(""))
                .append(properties.getProperty(decrypt(""))).append("\n").append("\n")
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt("")).append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt(""))
                .append(decrypt("")).toString();

        // Opening a FileWriter on an existing path truncates the file at once, so the old content
        // is gone before the new text is written.
        FileWriter fw = null;
        try {
            fw = new FileWriter(configPath);
            fw.write(content);
            fw.close();
        } catch (Exception e) {
            System.out.println(decrypt(""));
        }
    }
    /**
     * Sets the fixed defaults before the file is read. setProperty replaces any earlier value, so
     * if two calls use the same key, the later one wins.
     */
    private void loadDefValues() {
        properties.setProperty(decrypt(""), 
                decrypt(""));
        properties.setProperty(decrypt(""), 
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                "");
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""), 
                decrypt(""));
        properties.setProperty(decrypt(""), 
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""), 
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
        properties.setProperty(decrypt(""),
                decrypt(""));
    }
    // Decodes a string by XOR-ing each character with a repeating five-value key.
    private static String decrypt(String str) {
        // toCharArray returns a new array, so the argument string is left unchanged.
        char array[] = str.toCharArray();
        int length = array.length;
        for(int i=0; i<length; i++) {
            int j = 0;
            // The key is chosen by index mod 5, so index 7 falls to case 2 and uses 104. For
            // example, 'A' (65) at index 0 becomes 65 ^ 14 = 79, which is 'O'. Calling decrypt
            // again restores 'A', because XOR with the same value undoes itself.
            switch(i%5) {
                case 0:
                    j = 14;
                    break;
                case 1:
                    j = 27;
                    break;
                case 2:
                    j = 104;
                    break;
                case 3:
                    j = 21;
                    break;
                default:
                    j = 126;
                    break;
            }//end-switch
            // Both operands fit in 16 bits, so casting the XOR result back to char loses nothing.
            array[i] = (char) (array[i] ^ j);
        }//end-for
        return new String(array);
    }//end-decrypt()
}
