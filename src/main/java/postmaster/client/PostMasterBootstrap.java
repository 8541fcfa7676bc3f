/*
 * Starts and stops the mail server's components in a fixed order. The constructor loads localized
 * status text and creates the shared component map. initialize then brings up logging, a thread
 * pool, mail statistics, mail settings, the mail store, access lists, postmaster settings, the
 * service registry, the database, the transfer manager and the ACL and access configs, registering
 * most of them in the map once loaded. It throws a RuntimeException at the first required step
 * that reports failure. shutdown and stopMailTransfer reverse this by stopping or saving services
 * and releasing pools; all state is static, and branches guarded by fs == 0 form the normal path
 * while flowState holds its default of 0.
 */
package postmaster.client;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.AccessConfig;
import qlc.postmaster.framework.AclConfig;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.mail.store2.SchemaSetup;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.postmaster.prefs.PrefsStore;
import qlc.postmaster.store.AccessListConfig;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.qsm.QSM;
import qlc.qsm.QSMConf;
import qlc.qsm.QSMRuntime;
import qlc.qsm.QSMWindow;
import qlc.qsm.config.ConfigurationException;
import qlc.qsm.config.Element;
import qlc.qsm.framework.QSMServiceManager;
import qlc.qsm.framework.RunTime;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.pool.ThreadPoolConfiguration;
import qlc.qsm.util.pool.ThreadPoolManager;

/**
<P>A startup class that initialises the <I>Post Master</I> and its mail services.</P>
*/
public final class PostMasterBootstrap implements RunTime {
    /**
     * Maps decoded keys to each component that initialize loads; created by the constructor, so
     * getRegistered fails with a NullPointerException until an instance has been built.
     */
    private static HashMap serviceRegistry;

    /**
     * Logging manager, loaded and initialized before anything else so later steps can log;
     * registered under its own key.
     */
    private static LogManager logManager;

    /**
     * Lock registry created after mail statistics load and registered immediately, before the mail
     * settings are loaded.
     */
    private static LockRegistry framework;

    /**
     * Postmaster settings, loaded and initialized only after the mail store has been started.
     */
    private static PostmasterSettings queueManager;

    /**
     * Created early in initialize but initialized and loaded only after the postmaster settings;
     * destroyed by shutdown after the transfer manager.
     */
    private static ServiceRegistry serviceManager;

    /**
     * Mail settings that must load and initialize before the mail store is loaded.
     */
    private static MailSettings mailStore;

    /**
     * Mail store returned by getSManager; started only after the access list config built over it
     * has loaded.
     */
    private static MailStore sessionManager;

    /**
     * Mail statistics read from the bootstrap ini and saved back by saveIni; its pool is removed
     * by both shutdown and stopMailTransfer.
     */
    private static MailStats mailConfig;

    /**
     * Transfer manager whose named transfer shutdown stops and closes; a failure while bringing it
     * up is printed rather than aborting initialize.
     */
    private static TransferManager serviceHost;

    /**
     * Access list config built over the mail store, so it can only be created after the store has
     * initialized.
     */
    private static AccessListConfig pluginLoader = null;

    /**
     * Localized strings filled by the constructor and read only through getResource; it stays null
     * if loading failed.
     */
    private static Hashtable resourceTable;

    /**
     * Bootstrap ini handle, replaced by a fresh IniFile each time initialize or saveIni runs.
     */
    private static IniFile iniFile = null;

    public static final String SECTION = "";

    public static final String KEY = "";

    public static final String VALUE = "";

    public static final String PREFIX = "";

    public static final String SUFFIX = "";

    public static final String SEPARATOR = "";

    public static final String NAME = "";

    public static final String TITLE = "";

    public static final String DESCRIPTION = "";

    private static Element configElement;

    /**
     * Log directory plus a decoded file name; the bootstrap ini that initialize reads the flags
     * from and saveIni writes them to.
     */
    private static String iniPath = PMConf.getLogDir() + decodeString("");

    /**
     * Dashboard flag read from the bootstrap ini in initialize and written back by saveIni;
     * setDashBoardFlag changes only this field, not the dashboard itself.
     */
    private static boolean dashBoardFlag;

    private static boolean pmOnlyFlag;

    /**
     * Set true as the last step of shutdown.
     */
    private static boolean busy = false;

    /**
     * Set by initialize once every required step has passed and cleared by shutdown after the
     * transfer is closed.
     */
    public static boolean started = false;

    private static String iniValue = decodeString("");

    /**
     * Copied into a local fs at the start of most methods; the branches guarded by fs == 0 are the
     * ones taken while it keeps its default of 0.
     */
    public static int flowState;

    public PostMasterBootstrap() {
        // Uses the shared language wrapper unless debug output is on, and builds a new wrapper
        // from the dictionary when none is available. Any failure leaves resourceTable null, which
        // getResource turns into empty strings.
        int fs = flowState;
        try {
            LangResourceWrapper resWrapper = null;
            if (!Logger.debugOut) {
                resWrapper = PMConf.langWrapper;
            }
            if (fs == 0) {
                if (resWrapper == null) {
                    resWrapper = new LangResourceWrapper(
                            PMConf.langDict);
                }
            }
            resourceTable = resWrapper.getAllResourcesHash(decodeString(""));
            resWrapper = null;
        } catch (Exception noParseException) {
            // just suppress...
        }
        // Created outside the try so the component map exists even when the resources failed to
        // load.
        serviceRegistry = new HashMap();
    }

    public void start() {
        // Shows a startup status, then runs the whole initialize sequence; any RuntimeException
        // from a failed step propagates out of start.
        showStatus(getResource(decodeString("")));
        if (initialize()) {
            if (PMConf.getTempDir().startsWith(decodeString(""))) {
            }
        } else
            showStatus(getResource(decodeString(""))
                    + getResource(decodeString("")));
    }

    public void shutdown() {
        // With fs == 0, the running transfer is stopped before the transfer manager and service
        // registry are destroyed, then the thread sleeps 3000 ms so in-flight work can settle
        // before the transfer is closed. With another flowState the sleep is 0 or 1 ms.
        int fs = flowState;
        System.out.println(decodeString(""));
        TransferManager tcm = serviceHost;
        MailTransfer mtf = (MailTransfer) tcm
                .getTransfer(decodeString(""));
        // isStartedAlready is reused below as a scratch value: first the transfer's running state,
        // then the safe-close flag, then the dashboard state, then PMConf.mode, and finally the
        // PM-only flag.
        int isStartedAlready = mtf.isRunning() ? 1 : 0;
        int wait = isStartedAlready;

        if (fs == 0) {
            // Stop the running mail transfer before destroying the services
            if (isStartedAlready != 0) {
                mtf.stop();
                if (QSMRuntime.isSafeClose) {
                    showStatus(getResource(decodeString("")));
                }
            }

            System.out.println(decodeString(""));
            serviceHost.destroy();
            serviceManager.destroy();
            wait = 3000;
        }
        try {
            Thread.sleep(wait);
        } catch (InterruptedException ie) {
            // ignore
        }

        // Closes the transfer only after the sleep, so stop and destroy have completed first.
        mtf.close();
        started = false;
        isStartedAlready = QSMRuntime.isSafeClose ? 1 : 0;
        if (fs == 0) {
            if (isStartedAlready == 1) {
                if (QSMConf.getDashBoardState()) {
                    PMDashBoard db = PMDashBoard.getInstance();
                    db.hide();
                }
            }

            isStartedAlready = QSMRuntime.isSafeClose ? 1 : 0;
        }

        // On the normal path a safe close with the dashboard shown marks the service off in the
        // main window; either way the store mode is loaded next for the pool check.
        if (isStartedAlready == 1) {
            isStartedAlready = QSMConf.getDashBoardState() ? 1 : 0;
            if (fs == 0) {
                if (isStartedAlready != 0) {
                    QSMWindow.getInstance().setServiceOff(PostMaster.fullName);
                }

                isStartedAlready = PMConf.mode;
            }
        } else {
            isStartedAlready = PMConf.mode;
        }

        if (fs == 0) {
            // Database store mode owns a schema pool that must be closed; the shared database pool
            // is shut down only when not running in PM-only mode, mirroring the setup done in
            // initialize.
            if (isStartedAlready == PMConf.databaseStoreMode) {
                SchemaSetup.closePool();
            }

            isStartedAlready = QSMConf.isPMOnlyMode() ? 1 : 0;
        }
        if (isStartedAlready == 0) {
            PostmasterDatabase.shutdownPool();
        }

        mailConfig.removePool();
        busy = true;
    }

    public static Object getRegistered(String key) {
        return serviceRegistry.get(key);
    }

    /**
     * Returns the same mail store for every id; the id only matters for the debug print.
     */
    public Object getSManager(String id) {
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        return sessionManager;
    }

    /**
     * Saves the bootstrap settings to the ini file
     */

    public static synchronized boolean saveIni() {
        // Writes the stored value, the mail statistics settings and both flags, then saves. Every
        // exception is swallowed, and that includes a NullPointerException when initialize has not
        // yet created the mail statistics, so the file may be left unsaved while the method still
        // returns true.
        try {
            iniFile = new IniFile(iniPath);
            iniFile.setValue(decodeString(""),
                    decodeString(""), iniValue);
            mailConfig.saveSettings(iniFile);
            iniFile.setValue(decodeString(""),
                    decodeString(""), dashBoardFlag);
            iniFile.setValue(decodeString(""),
                    decodeString(""), pmOnlyFlag);
            iniFile.saveFile();
        } catch (Exception iexc) {
            if (PMConf.debugEnabled) {
                iexc.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Initialises the PostMaster: checks the license, loads the settings and starts the mail services
     */
    public boolean initialize() {
        // The license check result is used only to choose whether preferences load; on the normal
        // path it is then cleared, and initialized is next set from the log manager load.
        int fs = flowState;
        boolean isDefined = License.checkPmdnPeriod();
        boolean initialized;
        if (fs == 0) {
            if (isDefined) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }

                try {
                    PrefsStore.loadIni();
                } catch (Exception ex) {
                    if (PMConf.debugEnabled) {
                        ex.printStackTrace();
                    }
                }
            } else if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }

            isDefined = false;
        }

        initialized = isDefined;
        try {
            // Reads the dashboard and PM-only flags from the bootstrap ini; a missing or
            // unreadable file leaves them at their previous values.
            iniFile = new IniFile(iniPath);
            iniFile.loadFile();
            dashBoardFlag = iniFile.getValueAsBoolean(decodeString(""),
                    decodeString(""));
            pmOnlyFlag = iniFile.getValueAsBoolean(decodeString(""),
                    decodeString(""));
        } catch (Exception iexc) {
            if (PMConf.debugEnabled) {
                iexc.printStackTrace();
            }
        }
        logManager = new LogManager(new DefinedLogConfig());

        try {
            PMConf.notifyStatus(decodeString(""), true);

            // A ConfigurationException on the normal path gets one retry; a second exception is
            // not caught and leaves initialize.
            initialized = logManager.load();
        } catch (ConfigurationException pe) {
            if (fs == 0) {
                if (PMConf.debugEnabled) {
                    pe.printStackTrace();
                }
                initialized = logManager.load();
            } else {
                initialized = PMConf.debugEnabled;
            }
        }

        QSM.setSplashFooter(getResource(decodeString("")));
        if (fs == 0) {
            if (!initialized) {
                showStatus(getResource(decodeString(""))
                        + getResource(decodeString("")));
                throw new RuntimeException(decodeString(""));
            }

            initialized = logManager.init();
            PMConf.notifyStatus(decodeString(""), false);

        }

        if (!initialized) {
            throw new RuntimeException(decodeString(""));
        }

        // From here each component is registered only after its load and init checks pass, so the
        // map never holds a component that failed to start.
        serviceRegistry.put(decodeString(""), logManager);
        // thread pool setup
        try {
            ThreadPoolConfiguration config;
            // This local shadows the static iniFile only inside this try, so the mail statistics
            // below still read the bootstrap ini loaded earlier.
            IniFile iniFile = null;
            int dbMaxPoolSize;
            int dbMaxThreads;
            int dbMinFreeThreads;
            int dbPriority;
            int dbThreadTimeout;

            try {
                iniFile = new IniFile(PMConf.getLogDir()
                        + decodeString(""));
                iniFile.loadFile();
                dbMaxPoolSize = iniFile.getValueAsInt(decodeString(""),
                        decodeString(""));
                dbMaxThreads = iniFile.getValueAsInt(decodeString(""),
                        decodeString(""));
                dbMinFreeThreads = iniFile.getValueAsInt(decodeString(""),
                        decodeString(""));
                dbPriority = iniFile.getValueAsInt(decodeString(""),
                        decodeString(""));
                dbThreadTimeout = iniFile.getValueAsInt(decodeString(""),
                        decodeString(""));
                config = new qlc.qsm.util.pool.ThreadPoolConfiguration(
                        decodeString(""), dbMaxPoolSize, dbMaxThreads,
                        dbMinFreeThreads, dbPriority, dbThreadTimeout);
            } catch (Exception ex) {
                ex.printStackTrace();

                // Any problem reading the five pool values falls back to a maximum pool size of
                // 10, 5 threads, a minimum-free value of -1, priority 5 and timeout 5, and writes
                // the same numbers back so the next run finds them. If the IniFile itself could
                // not be built, the write fails and the outer catch skips adding the pool.
                dbMaxPoolSize = 10;
                dbMaxThreads = 5;
                dbMinFreeThreads = -1;
                dbPriority = 5;
                dbThreadTimeout = 5;
                config = new qlc.qsm.util.pool.ThreadPoolConfiguration(
                        decodeString(""), 10, 5, -1, 5, 5);
                iniFile.setValue(decodeString(""),
                        decodeString(""), 10);
                iniFile.setValue(decodeString(""),
                        decodeString(""), 5);
                iniFile.setValue(decodeString(""),
                        decodeString(""), -1);
                iniFile.setValue(decodeString(""),
                        decodeString(""), 5);
                iniFile.setValue(decodeString(""),
                        decodeString(""), 5);
                iniFile.saveFile();
            }
            // Registers the pool with the global thread pool manager and keeps the returned handle
            // in PMConf for later use.
            PMConf.threadPool = qlc.qsm.util.pool.ThreadPoolManager
                    .getInstance().addThreadPool(config);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mailConfig = new MailStats();
        PMConf.notifyStatus(decodeString(""),
                true);

        try {
            // An exception here is swallowed, leaving initialized with its value from the log
            // manager step.
            initialized = mailConfig.loadIniSettings(iniFile);
        } catch (Exception ex) {
        }

        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            serviceRegistry.put(decodeString(""), mailConfig);

            PMConf.notifyStatus(decodeString(""),
                    false);
            // The lock registry is registered at once, while the mail store, service registry and
            // mail settings are only created here and registered after they load.
            framework = new LockRegistry();
            serviceRegistry.put(decodeString(""), framework);
            sessionManager = new MailStore();
            serviceManager = new ServiceRegistry();
            mailStore = new MailSettings();

            PMConf.notifyStatus(decodeString(""), true);
            initialized = mailStore.load();
        }

        if (!initialized) {
            throw new RuntimeException(decodeString(""));
        }
        // Runs on every flowState, after the mail settings load, and must succeed before the mail
        // store is loaded.
        initialized = mailStore.init();

        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            PMConf.notifyStatus(decodeString(""),
                    false);
            serviceRegistry.put(decodeString(""), mailStore);
            PMConf.notifyStatus(decodeString(""), true);

            initialized = sessionManager.load();
        }

        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            initialized = sessionManager.init();
        }

        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            serviceRegistry.put(decodeString(""), sessionManager);
            PMConf.notifyStatus(decodeString(""),
                    false);
            PMConf.notifyStatus(decodeString(""),
                    true);
            // Accounts and statistics are refreshed only after the mail store has initialized,
            // since both depend on stored mail.
            mailConfig.initAccounts();
            mailConfig.refreshStats();
            PMConf.notifyStatus(decodeString(""), false);
            QSM.setSplashFooter(getResource(decodeString("")));
            // Built over the now initialized mail store; the store itself is started only after
            // this config loads and is registered.
            pluginLoader = new AccessListConfig(sessionManager);
            PMConf.notifyStatus(decodeString(""), true);

            initialized = pluginLoader.load();
        }

        if (!initialized) {
            throw new RuntimeException(decodeString(""));
        }

        serviceRegistry.put(decodeString(""), pluginLoader);
        PMConf.notifyStatus(decodeString(""),
                false);
        sessionManager.start();

        queueManager = new PostmasterSettings();
        PMConf.notifyStatus(decodeString(""), true);

        initialized = queueManager.load();
        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            initialized = queueManager.init();
        }

        if (!initialized) {
            throw new RuntimeException(decodeString(""));
        }

        serviceRegistry.put(decodeString(""), queueManager);
        // The service registry is initialized here but loaded only after the database setup below,
        // so its services can rely on the tables and pool.
        initialized = serviceManager.init();

        int dbMode = 0;
        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            dbMode = PMConf.mode;
        }

        if (fs == 0) {
            if (dbMode == PMConf.databaseStoreMode) {
                // Database store mode needs its tables in place before the service registry loads.
                SchemaSetup.ensureTables();
            }

            dbMode = QSMConf.isPMOnlyMode() ? 1 : 0;
        }

        if (fs == 0) {
            // The shared database starts only outside PM-only mode; any failure here is ignored
            // and startup continues.
            if (dbMode == 0) {
                try {
                    PostmasterDatabase.getInstance();
                    PostmasterDatabase.initialize();
                } catch (Exception e) {
                }
            }

            PMConf.notifyStatus(decodeString(""), true);

            initialized = serviceManager.load();
        }

        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            serviceRegistry.put(decodeString(""), serviceManager);

            PMConf.notifyStatus(decodeString(""),
                    false);
        }

        // The transfer manager is registered before it loads. Any exception in this block,
        // including the RuntimeExceptions thrown for a failed load or init, is printed and
        // swallowed, so startup goes on without a working transfer.
        try {
            if (fs == 0) {
                serviceHost = new TransferManager();
                serviceRegistry.put(decodeString(""),
                        serviceHost);
                PMConf.notifyStatus(decodeString(""),
                        true);
                initialized = serviceHost.load();
            }
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            initialized = serviceHost.init();
            if (fs == 0) {
                if (!initialized) {
                    throw new RuntimeException(decodeString(""));
                }

                serviceHost.isStarted();
            }
        } catch (Exception mie) {
            System.out.println(decodeString("")
                    + mie.getMessage());
        }

        PMConf.notifyStatus(decodeString(""), false);

        PMConf.notifyStatus(decodeString(""),
                true);

        // ACL config must load before the access config; both are required and stop startup on
        // failure.
        initialized = AclConfig.getInstance().load();
        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }

            initialized = AccessConfig.getInstance().load();
        }

        if (fs == 0) {
            if (!initialized) {
                throw new RuntimeException(decodeString(""));
            }
            PMConf.notifyStatus(decodeString(""), false);
            // When the dashboard is enabled its buttons are enabled last, after every service is
            // up; initialized is then forced true so started becomes true.
            initialized = PMConf.dashboardEnabled();

        }

        if (fs == 0) {
            if (initialized) {
                PMDashBoard db = PMDashBoard.getInstance();
                db.enableButtons();
            }

            initialized = true;
        }

        started = initialized;

        // Walks the global address book's names without keeping them; any exception is swallowed,
        // so this step never changes the outcome. initialize either throws a RuntimeException or
        // returns true.
        try {
            Enumeration keys = new AddressBookManager().getGlobalAddressBook().getNames();
            boolean hasMoreElements;
            if (fs != 0) {
                hasMoreElements = false;
            } else {
                hasMoreElements = true;
            }
            while (true) {
                if (hasMoreElements) {
                    if (!keys.hasMoreElements()) {
                        break;
                    }

                    hasMoreElements = false;
                    continue;
                }
                keys.nextElement();
                hasMoreElements = true;
            }
        } catch (Exception exc) {
        }
        return true;
    }

    private Element createElement() {
        // Builds a bare configuration element carrying only a decoded name.
        Element e = new Element();
        e.setName(decodeString(""));
        return e;
    }

    /**
     * Allows the mail transfer to be enabled/disabled
     */
    public static boolean setMailTransferEnabled(boolean val) {
        // Only the auto-start setting of the ACL config changes; a transfer that is already
        // running is left as it is, and the result is always true.
        AclConfig.getInstance().setAutoStart(val);
        return true;
    }

    /**
     * Sets the state of the dashboard
     */
    public static void setDashBoardFlag(boolean state) {
        dashBoardFlag = state;
    }

    /**
     * Sets the state of the PM only mode
     */
    public static void setPmOnlyFlag(boolean state) {
        pmOnlyFlag = state;
    }

    /**
     * Tells the state of dashboard
     */
    public static boolean getDashBoardFlag() {
        return dashBoardFlag;
    }

    /**
     * Tells the state of PM only mode
     */
    public static boolean getPmOnlyFlag() {
        return pmOnlyFlag;
    }

    /**
     * Used to stop the mail transfer
     */
    public static void stopMailTransfer() {
        // On the normal path the dashboard and shared status text are updated first. The running
        // POP3 and connection services then save their state before the whole service registry is
        // destroyed, and the database pools are released as in shutdown. Every exception is
        // swallowed, so a missing registry entry quietly skips the rest.
        int fs = flowState;

        try {
            if (fs == 0 && PMConf.dashboardEnabled()) {
                PMDashBoard db = PMDashBoard.getInstance();
                db.mailTransferStop();
                StringValueHolder svh = StringValueHolder.getInstance();
                svh
                        .setValue(PMConf.statusPrefix
                                + decodeString("")
                                + getResource(decodeString("")));

            }
            if (fs == 0) {
                showStatus(getResource(decodeString("")));

            }
            ServiceRegistry tmc = (ServiceRegistry) getRegistered(decodeString(""));
            ConnectionListener cl = (ConnectionListener) tmc
                    .getService(decodeString(""));
            Pop3Server ps = (Pop3Server) tmc
                    .getService(ServiceRegistry.secondaryServiceName);
            QSMServiceManager sc = (QSMServiceManager) QSMRuntime.getManager(decodeString(""));
            // state is reused: first whether the POP3 server runs, then whether the connection
            // listener runs, then the store mode and finally the PM-only flag.
            int state = ps.isRunning() ? 1 : 0;
            if (fs == 0) {
                if (state != 0) {
                    ps.save();
                }

                state = cl.isRunning() ? 1 : 0;
            }
            if (state != 0) {
                cl.save();
            }

            tmc.destroy();
            showStatus(getResource(decodeString("")));
            state = PMConf.mode;

            if (fs == 0) {
                if (state == PMConf.databaseStoreMode) {
                    SchemaSetup.closePool();
                }

                state = QSMConf.isPMOnlyMode() ? 1 : 0;
            }
            if (state == 0) {
                PostmasterDatabase.shutdownPool();
            }

            mailConfig.removePool();

        } catch (Exception e) {
        }
    }

    private static void showStatus(String statusString) {
        // The dashboard text is updated only while the dashboard is shown; with debug enabled the
        // text is printed too.
        if (QSMConf.getDashBoardState()) {
            PMDashBoard db = PMDashBoard.getInstance();
            db.setDashBoardText(statusString);
        }

        if (PMConf.debugEnabled) {
            System.out.println(statusString);
        }
    }

    private static String getResource(String key) {
        // Returns an empty string when the resource table was never loaded or has no such key, and
        // otherwise the stored text with surrounding whitespace trimmed.
        String value = "";
        try {
            value = (String) resourceTable.get(key);
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }

            if (flowState == 0) {
                return value;
            }
        }
        if (value == null) {
            return "";
        }
        value = value.trim();
        return value;
    }

    static String getResourceText(String name) {
        return getResource(name);
    }

    static void showMessage(String msg) {
        showStatus(msg);
    }

    /**
     * Decodes an encoded string literal
     */
    private static String decodeString(String input) {
        // Each character is XORed with one of five fixed masks chosen by its position modulo 5, so
        // the masks repeat every five characters; applying the method twice restores the input.
        // Empty input is returned as is, and a single character is processed once because the loop
        // ends as soon as cur reaches the length.
        if (input.length() == 0) return input;
        char[] buf = input.toCharArray();
        boolean blank;

        int len = buf.length;
        if (len <= 1) {
            blank = true;
        } else {
            blank = false;
        }

        for (int cur = 0; blank || (cur < len); cur++) {
            blank = false;

            char t = buf[cur];
            int mask = 0;
            switch (cur % 5) {
            case 0:
                mask = 0x4e;
                break;
            case 1:
                mask = 0x48;
                break;
            case 2:
                mask = 0x44;
                break;
            case 3:
                mask = 0x6b;
                break;
            default:
                mask = 0x15;
            }

            buf[cur] = (char) (t ^ mask);
        }
        return new String(buf);
    }
}
