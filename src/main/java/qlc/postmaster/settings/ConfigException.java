package qlc.postmaster.settings;

/*
 * FileName : ConfigException.java
 *
 */
public class ConfigException extends Exception {
    /**
     * class constructor.
     * 
     * @param s error message.
     */
    public ConfigException(String s) {
        super(s);
    }
}
