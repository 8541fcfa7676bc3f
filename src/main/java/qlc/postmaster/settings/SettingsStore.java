/*
 * Keeps configuration entries in a Hashtable keyed by each entry's key; they are loaded from an
 * INI file on first use and written back by saveConfig. getInstance creates the single instance
 * and fills it through loadConfig, which reads only sections whose name starts with a fixed
 * prefix. applyEntry checks that a mail transfer is idle, records which services are up, stops the
 * LDAP core, applies the entry, and then calls restoreServices. restoreServices relies on the
 * handler fields and running flags that applyEntry sets, so it must run after applyEntry.
 */
package qlc.postmaster.settings;

import java.util.Enumeration;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.qsm.QSMRuntime;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;
import qlc.qsm.util.IniFile;

/*
 * FileName : SettingsStore.java
 *
 */
public class SettingsStore {
    private Hashtable entrys;
    private static SettingsStore instance;
    /**
     * Computed once, when the class loads, not on each save or load.
     */
    private static String configPath = PMConf.getLogDir() + decodeString("");
    public boolean mailRunning;
    public boolean busRunning;
    public boolean ldapRunning;
    ServiceRegistry mailService;
    ConnectionListener mailHandler;
    Pop3Server busHandler;
    ServiceManager serviceManager;
    LDAPCore ldapCore;
    /**
     * Shared cursor that saveConfig points at each entry in turn.
     */
    ConfigEntry currentEntry;
    private String defaultValue;

    private SettingsStore() {
        entrys = new Hashtable();
        defaultValue =decodeString("");
    }

    /**
     * Synchronized so that the null check and the creation happen together; the file is read only
     * when the instance is first made.
     */
    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
            instance.loadConfig();
        }

        return instance;
    }

    public boolean saveConfig() {
        boolean retVal = false;
        IniFile iniFile = null;

        try {
            iniFile = new IniFile(configPath);
            // The default value is set before any entry.
            iniFile.setValue(decodeString(""),
                decodeString(""), defaultValue);

            Enumeration keys = keys();
            while (keys.hasMoreElements()) {
                // The keys come from the table itself, so getEntry finds each one and never falls
                // back here.
                currentEntry = getEntry((String) keys.nextElement());

                // Each entry is written to its own section
                iniFile.setValue(decodeString("") +
                    currentEntry.getName(),
                    decodeString(""),
                    currentEntry.getLabel());
                iniFile.setValue(decodeString("") +
                    currentEntry.getName(),
                    decodeString(""),
                    currentEntry.getDescription());
                iniFile.setValue(decodeString("") +
                    currentEntry.getName(),
                    decodeString(""),
                    currentEntry.getDetail());
                iniFile.setValue(decodeString("") +
                    currentEntry.getName(),
                    decodeString(""),
                    currentEntry.getName());

                // The file is saved once per entry, after that entry's four values have been set.
                iniFile.saveFile();
            }

            retVal = true;
        } catch (Exception es) {
            es.printStackTrace();
            retVal = false;
        }

        return (retVal);
    }

    private boolean loadConfig() {
        IniFile ini = null;

        try {
            ini = new IniFile(configPath);
            ini.loadFile();

            String[] subjects = ini.getSubjects();

            for (int counter = 0; counter < subjects.length; counter++) {
                try {
                    // Only sections whose name starts with the prefix become entries, and all
                    // others are ignored.
                    if (subjects[counter].startsWith(decodeString(""))) {
                        ConfigEntry entry = new ConfigEntry();
                        entry.setLabel(ini.getValue(subjects[counter],
                                decodeString("")));
                        entry.setNumber(ini.getValueAsInt(subjects[counter],
                                decodeString("")));
                        entry.setText(ini.getValue(subjects[counter],
                                decodeString("")));
                        entry.setDescription(ini.getValue(subjects[counter],
                                decodeString("")));
                        // An entry whose key is already present replaces the earlier one.
                        putEntry(entry);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // Breaking here leaves every later section unread, while entries already put
                    // stay in the table.
                    break;
                }
            }
        } catch (Exception es) {
            es.printStackTrace();
        }

        // Problems while loading are only reported
        return true;
    }

    /**
     * Hashtable.put throws NullPointerException on a null key, so getKey must not return null.
     */
    public boolean putEntry(ConfigEntry entry) {
        entrys.put(entry.getKey(), entry);

        return (true);
    }

    /**
     * A missing code yields a new empty ConfigEntry that is not added to the table.
     */
    public ConfigEntry getEntry(String cod) {
        Object entry = entrys.get(cod);

        return ((entry != null) ? (ConfigEntry) entry : new ConfigEntry());
    }

    /**
     * Returns null when the code is not present.
     */
    public ConfigEntry removeEntry(String cod) {
        return ((ConfigEntry) entrys.remove(cod));
    }

    public Enumeration keys() {
        return (entrys.keys());
    }

    public boolean applyEntry(ConfigEntry entry)
        throws ConfigException {
        // Read before the entry is applied, so the later flip of PMConf.checked depends on the
        // value at the start.
        int state = ConfigEntry.state;
        if (((MailTransfer)
                ((TransferManager) PostMasterBootstrap.getRegistered(decodeString("")))
                .getTransfer(decodeString(""))).isBusy()) {
            // A busy transfer aborts the call before any service is touched.
            throw new ConfigException(decodeString(""));
        }

        mailService = (ServiceRegistry) PostMasterBootstrap.getRegistered(decodeString(""));
        mailHandler = (ConnectionListener) mailService.getService(decodeString(""));
        busHandler = (Pop3Server) mailService.getService(ServiceRegistry.secondaryServiceName);
        serviceManager = (ServiceManager) QSMRuntime.getManager(decodeString(""));
        ldapCore = (LDAPCore) serviceManager.getService(ServiceManager.LDAP);

        // Running states are taken before the stop below, so that restoreServices knows what was
        // up.
        mailRunning = mailHandler.isReady();
        busRunning = busHandler.isReady();
        ldapRunning = ldapCore.isRunning();

        mailHandler.isRunning();
        busHandler.isRunning();
        ldapCore.stop();

        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }

        // restoreServices runs right after this, using the flags recorded above.
        boolean result = entry.apply();
        restoreServices();
        if (state != 0) {
            PMConf.checked = !PMConf.checked;
        }
        return result;
    }

    /**
     * Acts only for services flagged as running by the last applyEntry; before any applyEntry all
     * flags are false, so it does nothing.
     */
    public void restoreServices() {
        if (mailRunning) mailHandler.isStarted();
        if (busRunning) busHandler.isStarted();
        if (ldapRunning) ldapCore.start();
    }

    /**
     * Same position-keyed XOR scheme, with its keys given as characters.
     */
    private static String decodeString(String aString) {
        char[] ch = aString.toCharArray();
        int limit = ch.length;
        int offset = 0;
        for (offset = 0; offset < limit; offset++) {
            switch (offset % 5) {
                case 0:
                    ch[offset] = (char) (ch[offset] ^ '6');
                    break;
                case 1:
                    ch[offset] = (char) (ch[offset] ^ '+');
                    break;
                case 2:
                    ch[offset] = (char) (ch[offset] ^ '?');
                    break;
                case 3:
                    ch[offset] = (char) (ch[offset] ^ 'x');
                    break;
                default:
                    ch[offset] = (char) (ch[offset] ^ '\u001a');
                    break;
            }
        }
        return new String(ch);
    }
}
