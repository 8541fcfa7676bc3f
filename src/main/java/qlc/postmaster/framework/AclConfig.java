/*
 * Holds one shared set of access-control settings: three NetworkACL lists (hosts, recipients,
 * relays) and the auto-start, logging and verbose flags. load reads them from an INI file at a
 * path built from PMConf's log directory: it sets each list's grant or deny mode, then adds that
 * list's patterns through loadAcl. save clears six sections, writes the server name and the flags,
 * then writes each list through saveAcl before saving the file. Callers reach the object through
 * getInstance and change its ACLs in place through the getters. load does not clear a list before
 * adding patterns to it.
 */
package qlc.postmaster.framework;

import java.io.PrintWriter;
import java.util.Enumeration;

import postmaster.client.PMConf;
import qlc.postmaster.util.report.AclStatusReport;
import qlc.qsm.config.Element;
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.util.IniFile;

/**
 * Provides access control related config data.
 */
public class AclConfig {
    /**
     * Built once when the class initialises, from PMConf.getLogDir(). Both load and save read and
     * write this same path.
     */
    private static String configPath = PMConf.getLogDir()
            + decode("");
    private static Element cachedElement = null;
    private NetworkACL hostAcl;
    private NetworkACL recipientAcl;
    private NetworkACL relayAcl;
    /**
     * Backs both isAutoStart and isHostAclEnabled.
     */
    private boolean autoStart;

    private boolean logging;
    private boolean verbose;
    private static AclConfig instance = null;

    /**
     * When non-null, saveAcl prints each pattern it writes together with its running index. When
     * null, saveAcl prints nothing.
     */
    private PrintWriter logWriter = null;
    /**
     * save writes this value into the file, but load never reads it back.
     */
    private String serverName = decode("");

    /**
     * Private, so getInstance is the only way to get an instance. Until load runs, every flag is
     * false and all three ACLs are freshly constructed.
     */
    private AclConfig() {
        autoStart = false;
        logging = false;
        verbose = false;
        hostAcl = new NetworkACL();
        recipientAcl = new NetworkACL();
        relayAcl = new NetworkACL();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares one set of ACLs and flags.
     */
    public static AclConfig getInstance() {
        if (instance == null) {
            instance = new AclConfig();
        }
        return instance;
    }

    public NetworkACL getHostAcl() {
        return hostAcl;
    }

    public NetworkACL getRecipientAcl() {
        return recipientAcl;
    }

    public NetworkACL getRelayAcl() {
        return relayAcl;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isLogging() {
        return logging;
    }

    public boolean isVerbose() {
        return verbose;
    }

    // the host ACL is switched on by the flag the status report shows beside it
    public boolean isHostAclEnabled() {
        // Returns autoStart, so it always matches isAutoStart and changes whenever setAutoStart is
        // called.
        return autoStart;
    }

    public void setAutoStart(boolean state) {
        autoStart = state;
    }

    public void setLogging(boolean state) {
        logging = state;
    }

    public void setVerbose(boolean state) {
        verbose = state;
    }

    /**
     * Reads the flags first, then the pattern lists, then each mode. Any exception jumps to the
     * catch, for example a missing file or a null mode value reaching equalsIgnoreCase. Anything
     * read before the failure keeps its new value. Returns true in every case, so the return value
     * cannot show whether loading succeeded.
     */
    public boolean load() {
        try {
            IniFile file = new IniFile(configPath);
            file.loadFile();
            // Parsing boolean values; null is silently interpreted as false
            autoStart = new Boolean(file.getValue(decode(""), 
                    decode(""))).booleanValue();
            logging = new Boolean(file.getValue(decode(""), 
                    decode(""))).booleanValue();
            verbose = new Boolean(file.getValue(decode(""), 
                    decode(""))).booleanValue();

            // The three pattern lists are fetched before any mode is applied. Each list then fills
            // one ACL through loadAcl below.
            String[] hosts = file.getVariables(decode(""));
            String[] mailboxes = file.getVariables(
                    decode(""));
            String[] relayHosts = file.getVariables(
                    decode(""));
            String mode;

            mode = file.getValue(decode(""), 
                            decode(""));
            // The ACL gets GRANT only when the value matches the compared string, ignoring case.
            // Any other value gives DENY. The recipient and relay blocks below follow the same
            // rule.
            if (!mode.equalsIgnoreCase(decode(""))) {
                hostAcl.setMode(NetworkACL.DENY);
            } else {
                hostAcl.setMode(NetworkACL.GRANT);
            }

            loadAcl(hostAcl, hosts);

            mode = file.getValue(decode(""),
                    decode(""));
            if (!mode.equalsIgnoreCase(decode(""))) {
                recipientAcl.setMode(NetworkACL.DENY);
            } else {
                recipientAcl.setMode(NetworkACL.GRANT);
            }
            loadAcl(recipientAcl, mailboxes);

            mode = file.getValue(decode(""), 
                            decode(""));
            if (!mode.equalsIgnoreCase(decode(""))) {
                relayAcl.setMode(NetworkACL.DENY);
            } else {
                relayAcl.setMode(NetworkACL.GRANT);
            }
            loadAcl(relayAcl, relayHosts);
        } catch (Exception e) {
            // On failure all three modes are set to 0, whatever mode was set before the error.
            hostAcl.setMode(0);
            recipientAcl.setMode(0);
            relayAcl.setMode(0);

            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        return true;
    }

    /**
     * Adds each of the given patterns to the ACL.
     * 
     * @param acl -
     *            NetworkACL container to load values into
     * @param variables -
     *            list of variables
     *  
     */
    public void loadAcl(NetworkACL acl, String[] variables) {
        // Adds the patterns in array order. An empty array adds nothing, and a null array throws
        // NullPointerException, which load's catch absorbs.
        for (int index = 0 ; index < variables.length ; ++index) {
        	acl.addPattern(variables[index]);
                
        }
    }

    /**
     * Builds the IniFile without calling loadFile, then deletes six sections before writing.
     * Exceptions are not caught here and go to the caller. Returns true whenever no exception is
     * thrown.
     */
    public boolean save() {
        IniFile file = new IniFile(configPath);

        file.deleteSubject(decode(""));
        file.deleteSubject(decode(""));
        file.deleteSubject(decode(""));
        file.deleteSubject(decode(""));
        file.deleteSubject(decode(""));
        file.deleteSubject(decode(""));

        file.setValue(decode(""), 
                decode(""), serverName);
        // Concatenating a boolean with "" writes "true" or "false", which load parses back with
        // Boolean.
        file.setValue(decode(""), decode(""),
                autoStart + "");
        file.setValue(decode(""), decode(""),
                logging + "");
        file.setValue(decode(""), decode(""),
                verbose + "");

        saveAcl(hostAcl, file, decode(""), 
                decode(""));
        saveAcl(recipientAcl, file, decode(""),
                decode(""));
        saveAcl(relayAcl, file, decode(""),
                decode(""));
        file.saveFile();
	return true;
    }

    /**
     * Writes the mode entry under section key, then each pattern as a variable with an empty value
     * under section value. The loop ends when nextElement throws, normally once the enumeration
     * runs out. Any other exception also ends it.
     */
    public void saveAcl(NetworkACL acl, IniFile file, String key, String value)
     {
        int accessMode = acl.getMode();
        int index = 0;

        // Only DENY takes this branch; every other mode takes the else branch. Example: after a
        // failed load sets the mode to 0, a following save writes the else-branch entry.
        if (accessMode == NetworkACL.DENY) {
            file.setValue(key, decode(""), 
                    decode(""));
        } else {
            file.setValue(key, decode(""), 
                            decode(""));
        }

        Enumeration enumValue = acl.elements();
        while (true) {
            try {
                String hostString = (String) enumValue.nextElement();
                file.setValue(value, hostString, "");
                if (logWriter != null)
                    logWriter.println(decode("") + index + " "
                    + hostString);
                ++index;
            } catch (Exception e) {
                break;
            }
        }
    }

    private Element createElement() {
        Element element = new Element();
        element.setName(decode(""));
        return element;
    }

    /**
     * Logs a given string via println().
     * 
     * @param text -
     *            the text to log.
     */
    private void logDebug(String text) {
        if (PMConf.debugEnabled)
            System.out.println(text);
    }

    /**
     * Creates a new AclStatusReport on each call and does not pass it this object's state.
     */
    public void writeReport(PrintWriter writer) {
        new AclStatusReport().printReport(writer);
    }

    // Reverses the XOR obfuscation of the string constants
    private static String decode(String s) {
        // Needed because the do/while below runs its body once before testing, and would read
        // chars[0] of an empty array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            // The key cycles through five values by index % 5, so applying the method twice gives
            // back the input.
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }

}
