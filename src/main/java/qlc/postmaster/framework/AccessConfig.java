/*
 * Keeps one shared pair of wildcard access rule sets, inbound and outbound, together with their
 * enabled flags and a default mode, and moves them to and from an INI file in the log directory.
 * getInstance hands out the single instance. load opens the file, reads both enabled flags and
 * then fills each rule set through loadRules; save writes everything back through saveRules. If
 * load fails before its rule loading is done, both directions are disabled and both rule sets are
 * put in deny mode. Section and key names come from decode.
 */
package qlc.postmaster.framework;

import java.io.PrintWriter;
import java.util.Enumeration;

import qlc.postmaster.util.report.AclReport;
import qlc.qsm.config.ConfigurationException;
import qlc.qsm.config.Element;
import qlc.qsm.util.IniFile;

/*
 * The configuration of the inbound and outbound rules for all services.
 * This collects both together and provides one access point for loading
 * and saving them.
 */
public class AccessConfig { 
    /**
     * Built once, when the class loads, from the log directory; load and save both read and write
     * this same path.
     */
    private static String configPath = postmaster.client.PMConf.getLogDir() + decode("");

    private static Element cachedElement = null;
    private AtWildcardAclAlt inboundRules;
    private AtWildcardAclAlt outboundRules;
    private boolean inboundEnabled;
    private boolean outboundEnabled;
    /**
     * loadRules sets only 1 or 2 here, and saveRules picks between two stored values by testing
     * for 1; it stays 2 until a load says otherwise.
     */
    private int defaultMode = 2;
    private static AccessConfig instance = null;

    /**
     * save writes this value as a piece of state before it writes the rules.
     */
    private String sectionName = decode("");

    /**
     * Creates empty rule sets with both directions disabled.
     */
    private AccessConfig() {
        inboundRules = null;
        outboundRules = null;
        inboundEnabled = false;
        outboundEnabled = false;

        // These two objects are made once and never replaced, so references from getInboundRules
        // or getOutboundRules stay valid across later load calls, which add patterns to these same
        // objects.
        inboundRules = new AtWildcardAclAlt();
        outboundRules = new AtWildcardAclAlt();

    }// end constructor

    /**
     * Creates the single instance on first use; later calls return that same object.
     */
    public static AccessConfig getInstance() {
        if (instance == null) {
            instance = new AccessConfig();
        }
        return instance;
    }

    public AtWildcardAclAlt getInboundRules() {
        return inboundRules;
    }

    public AtWildcardAclAlt getOutboundRules() {
        return outboundRules;
    }

    public boolean isInboundEnabled() {
        return inboundEnabled;
    }

    public boolean isOutboundEnabled() {
        return outboundEnabled;
    }

    public void setInboundEnabled(boolean b) {
        inboundEnabled = b;
    }

    public void setOutboundEnabled(boolean b) {
        outboundEnabled = b;
    }

    public void setDefaultMode(int i) {
        defaultMode = i;
    }

    public int getDefaultMode() {
        return defaultMode;
    }

    /**
     * Returns true in every case, so a failure is visible only through disabled directions and
     * deny mode.
     */
    public boolean load() {
        IniFile ini = null;
        // open the ini file
        try {
            ini = new IniFile(configPath);

            // loadFile file
            ini.loadFile();

            // now extract the values;
            inboundEnabled = ini.getValueAsBoolean(decode(""), decode(""));
            outboundEnabled = ini.getValueAsBoolean(decode(""), decode(""));

            // load inbound rules
            loadRules(ini, inboundRules, decode(""), inboundEnabled);

            // load outbound rules
            loadRules(ini, outboundRules, decode(""), outboundEnabled);

        } catch (Exception ex) {
            // loadRules catches its own errors, so only a failure in opening, loading or reading
            // the two flags reaches this reset.
            inboundEnabled = false;
            outboundEnabled = false;
            inboundRules.setMode(AtWildcardAclAlt.DENY);
            outboundRules.setMode(AtWildcardAclAlt.DENY);
        }
        return true;
    }

    /**
     * The enabled argument is not read. First the direction's flag is read again into its field.
     * Then the mode is chosen: one stored value grants and another denies, and any other value is
     * logged and denied. After that the patterns are added from the ACL section.
     */
    public void loadRules(IniFile ini, AtWildcardAclAlt rules,
                          String section, boolean enabled) {
        try {
            if (section.equals(decode(""))) {
                inboundEnabled = ini.getValueAsBoolean(
                        decode(""), decode(""));
            } else if (section.equals(decode(""))) {
                outboundEnabled = ini.getValueAsBoolean(
                        decode(""), decode(""));
            }
        } catch (Exception e) {
            // A failed read is ignored, and the flag keeps the value load has just set.
            ;
        }

        String mode;
        String configSection;
        String aclSection;

        String[] patterns;

        try {
            mode = "";
            try {
                mode = ini.getValue(section, decode(""));
            } catch (ConfigurationException ce) { ; }
            if (mode.equals(decode(""))) {
                rules.setMode(AtWildcardAclAlt.GRANT);
            } else if (mode.equals(decode(""))) {
                rules.setMode(AtWildcardAclAlt.DENY);
            } else {
                debugLog(decode("") + mode);
                rules.setMode(AtWildcardAclAlt.DENY);
            }

            configSection = "";
            aclSection = "";

            if (section.equals(decode(""))) {
                try {
                    // aclSection is assigned before the read that can throw, so a failed read
                    // still leaves the pattern section name set.
                    aclSection = decode("");
                    configSection = ini.getValue(section, decode(""));
                } catch (Exception ce) {
                    // keep the values set so far
                }
            } else {
                aclSection = decode("");
            }

            if (section.equals(decode(""))) {
                // defaultMode is 1 only on a match; a mismatch gives 2, and so does a failed read,
                // which leaves configSection as the empty string.
                if (configSection.equals(decode(""))) {
                    defaultMode = 1;
                } else {
                    defaultMode = 2;
                }
            }
            // Only the variable names are used as patterns, and their values are ignored. This
            // mirrors saveRules, which writes each pattern as a key with an empty value.
            patterns = ini.getVariables(aclSection);
            for (int i = 0; i < patterns.length; i++) {
                rules.addPattern(patterns[i]);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * loadFile is not called first, so the IniFile that gets written holds only the values set in
     * this method and in saveRules.
     */
    public boolean save() {
        IniFile ini = null;

        ini = new IniFile(configPath);

        // Save some state info
        ini.setValue(decode(""), decode(""), sectionName);
        saveRules(ini, inboundRules, decode(""), inboundEnabled);
        saveRules(ini, outboundRules, decode(""), outboundEnabled);

        ini.saveFile();
        return true;
    }

    /**
     * Writes the enabled argument, then one of two mode values (deny, or else the other one). For
     * one section it also writes a value derived from defaultMode and sends the patterns to a
     * separate section name. Last, it writes each pattern as a key.
     */
    public void saveRules(IniFile ini, AtWildcardAclAlt rules,
                          String section, boolean enabled) {

        // Save the enabled state ALWAYS
        ini.setValue(section, decode(""), enabled);

        if (rules.getMode() == AtWildcardAclAlt.DENY) {
            ini.setValue(section, decode(""), decode(""));
        } else {
            ini.setValue(section, decode(""), decode(""));
        }

        String aclDefSection = decode("");
        String htaccessSection;

        if (section.equals(decode(""))) {
            ini.setValue(section, decode(""),
                         (defaultMode == 1 ? decode("") : decode("")));
            htaccessSection = decode("");
        } else {
            htaccessSection = aclDefSection;
        }

        Enumeration<String> list = rules.elements();
        while (list.hasMoreElements()) {
            // Patterns become keys with empty values, so loadRules can read them back as the
            // section's variable names.
            ini.setValue(htaccessSection, list.nextElement(), "");
        }
    }

    private Element createDefaultElement() {
        Element elt = new Element();
        elt.setName(decode(""));
        return elt;
    }

    private void debugLog(String msg) {
        // Prints only while the shared debug flag is on; nothing goes to a log file.
        if (postmaster.client.PMConf.debugEnabled) System.out.println(msg);
    }

    /**
     * Writes the access control report.
     *
     * @param pw PrintWriter
     */
    public void writeReport(PrintWriter pw) {
        // The report is built by a new AclReport, and none of this instance's rules or flags are
        // passed to it.
        AclReport report = new AclReport();
        report.printReport(pw);
    }

    /**
     * Each character is XORed with one of five keys picked by its index modulo 5, so index 7 uses
     * the case-2 key. The length never changes, and because XOR undoes itself, running the result
     * through again gives back the input. The outer loop returns after a single pass.
     */
    private static String decode(String ct) {
        char[] chars = ct.toCharArray();
        int codeLength = chars.length;
        int i = 0;
        while (true) {
            while (i < codeLength) {
                char ctChar = chars[i];
                int incKey;
                switch (i % 5) {
                    case 0:  incKey = 15;  break;
                    case 1:  incKey = 69;  break;
                    case 2:  incKey = 91;  break;
                    case 3:  incKey = 79;  break;
                    default: incKey = 105; break;
                }
                chars[i] = (char)(ctChar ^ incKey);
                i++;
            }
            return new String(chars);
        }
    }
}
