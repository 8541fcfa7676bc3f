/*
 * Keeps one integer value in a Properties file under the directory from PMConf.getInboxDir(), read
 * and written through PropFileManager. The constructor loads the file and parses the value from
 * it; if either step throws, it rebuilds a fresh Properties, tries to save it, and parses again
 * from that. setValue changes both the field and the property text, but only save writes the
 * properties back to disk. resetValue touches only the field. Key and file names pass through
 * decodeString.
 */
package qlc.postmaster.framework;

import java.util.Properties;

import postmaster.client.PMConf;
import qlc.qsm.config.Configuration;
import qlc.postmaster.util.PropFileManager;

public   class SettingsStore {

    private String propertyKey = "";
    private String defaultValue = "";

    Properties properties = null;
    String fileName = "";
    
    Configuration primaryConfig;
    Configuration secondaryConfig;
    private int value = 0;

    public SettingsStore() {        
        fileName = PMConf.getInboxDir();
        
        PropFileManager store = new PropFileManager();
        try {
            properties = store.loadProp( fileName, decodeString(""),0);        
            value = Integer.parseInt(properties.getProperty(decodeString("")));
        } catch (Exception e) {
            // Replaces the properties before the second parse, so the parse reads the freshly
            // built set rather than the one that failed to load.
            resetProperties();
            value = Integer.parseInt(properties.getProperty(decodeString("")));
            if (PostmasterSettings.guard != 0) {
            }
        }       
    }

    private void resetProperties() {
        properties = new Properties();
        properties.setProperty(decodeString(""), "");
        PropFileManager store = new PropFileManager();
        try {
            store.saveProp( fileName, decodeString(""), properties,0);        
        } catch (Exception e) {
        // A failed save of the rebuilt properties leaves the value at zero.
        value = 0;
        if (PostmasterSettings.guard != 0) {
        }
        }
    }

    public void setValue(int value) {
        this.value = value;
        // Keeps the property text in step with the field, so a later save stores this number.
        properties.setProperty(decodeString(""),""+this.value);
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Clears only the field; the stored property keeps its old text until setValue is called
     * again.
     */
    public void resetValue() {
        value = 0;
    }

    public void save() {
        PropFileManager store = new PropFileManager();
        try {
            store.saveProp( fileName, decodeString(""), properties,0);        
        } catch (Exception e) {
        if (PostmasterSettings.guard != 0) {
        }
        }
        
    }

    /**
     * Entry point that only builds a store, running the load-or-reset path once.
     */
    public static void main(String[] persisted) {
        new SettingsStore();
    }

    /**
     * Returns empty input unchanged; otherwise XORs each character with one of five fixed keys
     * picked by position modulo 5. Position 7 gives 7 % 5 = 2, so key 26. Applying it twice
     * returns the input.
     */
    private static String decodeString(String str) {
        if (str.length() == 0) return str;
        char[] b = str.toCharArray();
        int i = 0;
        do {
            int encKey;
            switch(i % 5) {
            case 0:
                encKey = 46;
                break;
            case 1:
                encKey = 112;
                break;
            case 2:
                encKey = 26;
                break;
            case 3:
                encKey = 14;
                break;
            default:
                encKey = 18;
                break;
            }
            b[i] = (char)(b[i] ^ encKey);
            i++;
        } while (i < b.length);
        
        return new String(b);
    }
}
