package qlc.postmaster.framework;

import fr.dyade.jdring.AlarmEntry;
import fr.dyade.jdring.AlarmListener;
import fr.dyade.jdring.PastDateException;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.JobStore;
import qlc.postmaster.framework.schedule.KeyedAlarmEntry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.net.Dialer;
import qlc.postmaster.net.QLCDialer;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.report.TransferReport;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.IniFile;

/**
 * The mail transfer: fetches the mail of the remote accounts (the providers of the
 * account settings), started by the alarms of its timetable, by the queue counts or
 * by hand, over a dial-up connection when that is on. Its settings, and those of the
 * outgoing mail the senders read from it, are kept in an ini file.
 */
public class MailTransfer implements JobStore, AlarmListener {

    /** The state (1 to 5, as the console and the dashboard set it) in which a run is followed by the pending one. */
    public final static int STATE_PENDING = 4;

    private final static String SETTINGS_FILE = "mailtransfer.ini";
    private final static String LOG_FILE = "mailtransfer.log";
    private final static String SECTION = "transfer";
    private final static String SECTION_SMTP = "smtp";
    private final static String SECTION_DIALER = "dialer";
    private final static String SECTION_OPTIONS = "options";
    private final static String ALARM_PREFIX = "transfer";
    private final static String TEXT_SECTION = "mailtransfer";

    private static volatile boolean running = false;
    private static volatile boolean shutdown = false;
    private static volatile boolean active = true;

    private static Registry registry = new Registry();

    private final TransferManager manager;
    private final Vector listeners = new Vector();
    private final Vector scheduled = new Vector();
    private String settingsPath;

    private AlarmScheduler2 scheduler;
    private MailSettings store;
    private Logger logger;
    private Dialer connection;
    private Hashtable texts;

    private volatile boolean stopped = false;
    private volatile boolean busy = false;
    private int level = 3;
    private long startTime = 0;
    private long elapsed = 0;
    private int runs = 0;

    // settings
    private int state = 3;
    private String name = "";
    private String label = "";
    private String host = "";
    private int port = 25;
    private String user = "";
    private String password = "";
    private String email = "";
    private String domain = "";
    private ArrayList domains = new ArrayList();
    private ArrayList recipients = new ArrayList();
    private String folder = "";
    private String subject = "";
    private int timeout = 60;
    private int interval = 10;
    private int limit = 0;
    private int retryCount = 2;
    private int securityMode = 2;
    private boolean authEnabled = false;
    private boolean debugMode = false;
    private boolean autoStart = false;
    private int deliveryMode = 2;
    private boolean keepCopy = false;
    private boolean multipart = false;
    private String smtpHost = "";
    private int smtpPort = 25;
    private ArrayList nameServers = new ArrayList();
    private int rangeMode = 1;
    private int firstRangeLow = 0;
    private int firstRangeHigh = 0;
    private int secondRangeLow = 0;
    private int secondRangeHigh = 0;
    private boolean retainEnabled = false;
    private int retainCount = 0;
    private int expireMode = 1;
    private boolean optionEnabled = false;
    private int connectionStatus = 1;
    private int promptUser = 0;
    private String dialCommand = "";
    private String dialEntry = "";

    public MailTransfer(TransferManager manager) {
        this.manager = manager;
        this.settingsPath = PMConf.getLogDir() + SETTINGS_FILE;
    }

    // ------------------------------------------------------------------
    // life cycle
    // ------------------------------------------------------------------

    /**
     * Loads the settings and the timetable; takes the registered accounts to fetch from.
     */
    public boolean load() {
        shutdown = false;
        loadSettings();
        if (this.logger == null) {
            this.logger = new Logger(DefinedLogConfig.logSlot2, PMConf.getLogDir() + LOG_FILE, null);
        }
        this.store = (MailSettings) PostMasterBootstrap.getRegistered("");
        this.scheduler = new AlarmScheduler2(this);
        this.scheduler.loadSchedule();
        this.connection = new QLCDialer(this.dialCommand);
        try {
            LangResourceWrapper wrapper = PMConf.langWrapper;
            if (wrapper == null) {
                wrapper = new LangResourceWrapper(PMConf.langDict);
            }
            this.texts = wrapper.getAllResourcesHash(TEXT_SECTION);
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Schedules the alarms of the timetable and checks the licence in the background.
     */
    public boolean init() {
        Thread licence = new Thread(new LicenseCheckRunner(this));
        licence.setDaemon(true);
        licence.start();
        this.scheduler.schedule(ALARM_PREFIX, this);
        if (this.autoStart) {
            startTransfer();
        }
        return true;
    }

    /**
     * Stops the transfer in progress and hangs up a dial-up connection it made.
     */
    public void stop() {
        this.stopped = true;
        MailTransfer.setActive(false);
        if (this.connection != null && this.connection.isDialerInvoked()) {
            this.connection.urgentClose(this.dialEntry);
        }
    }

    /**
     * Stops the transfer and its alarms for good.
     */
    public void close() {
        stop();
        shutdown = true;
        reschedule();
    }

    /** Starts a transfer by hand. */
    public boolean start() {
        return startTransfer();
    }

    /**
     * Starts a transfer run on a thread of its own.
     *
     * @return false if a transfer is already running or the transfer is shut down
     */
    public synchronized boolean startTransfer() {
        if (shutdown || this.busy || MailTransfer.isRunning()) {
            return false;
        }
        this.busy = true;
        this.stopped = false;
        new Thread(new MailTransferRunner(this)).start();
        return true;
    }

    /**
     * Runs one transfer on the calling thread: the dial-up first when it is on,
     * then the fetch from every account.
     */
    public void runTransfer() {
        this.busy = true;
        MailTransfer.setActive(true);
        try {
            if (this.connectionStatus == 2) {
                ConnectThread dial = new ConnectThread(this);
                dial.start();
                dial.join();
                if (!active) {
                    return;
                }
            }
            new TransferTask(this).run();
        } catch (InterruptedException e) {
            this.stopped = true;
        } finally {
            this.busy = false;
        }
    }

    /**
     * Readies a run: reads the settings again and starts the clock.
     */
    public void prepare() {
        this.stopped = false;
        this.startTime = System.currentTimeMillis();
        this.runs++;
        refresh();
        notifyListeners(true);
    }

    /**
     * Reads the settings again.
     */
    public void refresh() {
        loadSettings();
    }

    /** Cancels the alarms of the timetable; they are scheduled again unless shut down. */
    public void reschedule() {
        Vector jobKeys;
        synchronized (this.scheduled) {
            jobKeys = new Vector(this.scheduled);
            this.scheduled.clear();
        }
        for (int i = 0; i < jobKeys.size(); i++) {
            this.manager.removeTransfer((String) jobKeys.get(i));
        }
        if (!shutdown && this.scheduler != null) {
            this.scheduler.schedule(ALARM_PREFIX, this);
        }
    }

    // ------------------------------------------------------------------
    // AlarmListener, JobStore
    // ------------------------------------------------------------------

    public void handleAlarm(AlarmEntry entry) {
        startTransfer();
    }

    public boolean validate(KeyedAlarmEntry entry) throws PastDateException {
        boolean added = this.manager.addTransfer(entry);
        if (added) {
            this.scheduled.add(entry.getValue().trim());
        }
        return added;
    }

    public Vector listJobs() {
        return new Vector(this.manager.getStore().getAllAlarms());
    }

    public boolean canSchedule(String key) {
        return this.manager.removeTransfer(key);
    }

    public boolean isBusy() {
        return this.busy;
    }

    public int getPriority() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public AlarmScheduler2 getStore() {
        return this.scheduler;
    }

    public AlarmScheduler2 getScheduler() {
        return this.scheduler;
    }

    // ------------------------------------------------------------------
    // listeners, registry, report
    // ------------------------------------------------------------------

    public void addListener(TransferListener listener) {
        this.listeners.add(listener);
        listener.setActive(active);
    }

    public void removeListener(TransferListener listener) {
        this.listeners.remove(listener);
    }

    private void notifyListeners(boolean flag) {
        Vector copy = new Vector(this.listeners);
        for (int i = 0; i < copy.size(); i++) {
            ((TransferListener) copy.get(i)).setActive(flag);
        }
    }

    public Registry getRegistry() {
        return registry;
    }

    public TransferManager getStatusReporter() {
        return this.manager;
    }

    /** The text of the language resources under the key, or the key itself. */
    public String getText(String key) {
        String text = null;
        if (this.texts != null) {
            text = (String) this.texts.get(key);
        }
        return text == null ? key : text.trim();
    }

    public String getSummary() {
        return this.name + " " + this.host + ":" + this.port + " " + this.state + " " + this.runs + " " + this.elapsed;
    }

    public boolean writeReport(PrintWriter out) {
        new TransferReport().printReport(out);
        if (this.scheduler != null) {
            this.scheduler.printReport(out);
        }
        out.flush();
        return true;
    }

    /** Where TransferManager registers its transfer; nothing looks a transfer up. */
    public static class Registry {
        public void register(String name, MailTransfer transfer) {
        }
    }

    // ------------------------------------------------------------------
    // static parts of a run, for the runners of this package
    // ------------------------------------------------------------------

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean flag) {
        running = flag;
    }

    public static boolean isShutdown() {
        return shutdown;
    }

    public static void setActive(boolean flag) {
        active = flag;
    }

    public static void showStatus(String text) {
        SocketStatusWriter.getInstance().show(text);
    }

    static boolean isStopped(MailTransfer t) {
        return t.stopped || shutdown;
    }

    static Logger getLogger(MailTransfer t) {
        return t.logger;
    }

    static int getState(MailTransfer t) {
        return t.state;
    }

    static void complete(MailTransfer t) {
        t.elapsed = System.currentTimeMillis() - t.startTime;
        t.notifyListeners(false);
        if (t.connectionStatus == 2 && t.connection != null && t.connection.isDialerInvoked()) {
            try {
                t.connection.disconnect(t.dialEntry);
            } catch (Exception e) {
                if (PMConf.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void completePending(MailTransfer t) {
        complete(t);
        t.state = 3;
        t.save();
    }

    static PMDashBoard getStatusPanel(MailTransfer t) {
        return PMDashBoard.getInstance();
    }

    static Dialer getConnection(MailTransfer t) {
        return t.connection;
    }

    static MailSettings getStore(MailTransfer t) {
        return t.store;
    }

    // ------------------------------------------------------------------
    // state
    // ------------------------------------------------------------------

    public boolean isQueued() {
        return this.deliveryMode == 2;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPending() {
        return this.state == STATE_PENDING;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public int getType() {
        return this.deliveryMode;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return this.state;
    }

    public long getElapsed() {
        if (this.busy) {
            return System.currentTimeMillis() - this.startTime;
        }
        return this.elapsed;
    }

    public long getElapsedTime() {
        return getElapsed();
    }

    /** The mail waiting in the outgoing queue. */
    public ArrayList getPendingList() {
        ArrayList list = new ArrayList();
        String[] files = new File(PMConf.getQueueDir()).list();
        for (int i = 0; files != null && i < files.length; i++) {
            list.add(files[i]);
        }
        return list;
    }

    public ArrayList getEntries() {
        return getPendingList();
    }

    // ------------------------------------------------------------------
    // settings
    // ------------------------------------------------------------------

    private void loadSettings() {
        IniFile ini = new IniFile(this.settingsPath);
        try {
            ini.loadFile();
        } catch (Exception e) {
            return;
        }
        this.state = intValue(ini, SECTION, "state", this.state);
        this.name = ini.getValue(SECTION, "name");
        this.label = ini.getValue(SECTION, "label");
        this.host = ini.getValue(SECTION, "host");
        this.port = intValue(ini, SECTION, "port", this.port);
        this.user = ini.getValue(SECTION, "user");
        this.password = ini.getValue(SECTION, "password");
        this.email = ini.getValue(SECTION, "email");
        this.domain = ini.getValue(SECTION, "domain");
        this.domains = listValue(ini.getValue(SECTION, "domains"));
        this.recipients = listValue(ini.getValue(SECTION, "recipients"));
        this.folder = ini.getValue(SECTION, "folder");
        this.subject = ini.getValue(SECTION, "subject");
        this.timeout = intValue(ini, SECTION, "timeout", this.timeout);
        this.interval = intValue(ini, SECTION, "interval", this.interval);
        this.limit = intValue(ini, SECTION, "limit", this.limit);
        this.retryCount = intValue(ini, SECTION, "retries", this.retryCount);
        this.securityMode = intValue(ini, SECTION, "security", this.securityMode);
        this.authEnabled = ini.getValueAsBoolean(SECTION, "auth");
        this.debugMode = ini.getValueAsBoolean(SECTION, "debug");
        this.autoStart = ini.getValueAsBoolean(SECTION, "autostart");
        this.deliveryMode = intValue(ini, SECTION, "delivery", this.deliveryMode);
        this.keepCopy = ini.getValueAsBoolean(SECTION, "keepcopy");
        this.multipart = ini.getValueAsBoolean(SECTION, "multipart");
        this.smtpHost = ini.getValue(SECTION_SMTP, "host");
        this.smtpPort = intValue(ini, SECTION_SMTP, "port", this.smtpPort);
        this.nameServers = listValue(ini.getValue(SECTION_SMTP, "dns"));
        this.rangeMode = intValue(ini, SECTION_OPTIONS, "rangemode", this.rangeMode);
        this.firstRangeLow = intValue(ini, SECTION_OPTIONS, "range1low", this.firstRangeLow);
        this.firstRangeHigh = intValue(ini, SECTION_OPTIONS, "range1high", this.firstRangeHigh);
        this.secondRangeLow = intValue(ini, SECTION_OPTIONS, "range2low", this.secondRangeLow);
        this.secondRangeHigh = intValue(ini, SECTION_OPTIONS, "range2high", this.secondRangeHigh);
        this.retainEnabled = ini.getValueAsBoolean(SECTION_OPTIONS, "retain");
        this.retainCount = intValue(ini, SECTION_OPTIONS, "retaincount", this.retainCount);
        this.expireMode = intValue(ini, SECTION_OPTIONS, "expiremode", this.expireMode);
        this.optionEnabled = ini.getValueAsBoolean(SECTION_OPTIONS, "option");
        this.connectionStatus = intValue(ini, SECTION_DIALER, "status", this.connectionStatus);
        this.promptUser = intValue(ini, SECTION_DIALER, "prompt", this.promptUser);
        this.dialCommand = ini.getValue(SECTION_DIALER, "command");
        this.dialEntry = ini.getValue(SECTION_DIALER, "entry");
        if (this.connection instanceof QLCDialer) {
            ((QLCDialer) this.connection).setCommand(this.dialCommand);
        }
    }

    /**
     * Writes the settings to the ini file.
     */
    public synchronized boolean save() {
        IniFile ini = new IniFile(this.settingsPath);
        ini.setValue(SECTION, "state", this.state);
        ini.setValue(SECTION, "name", this.name);
        ini.setValue(SECTION, "label", this.label);
        ini.setValue(SECTION, "host", this.host);
        ini.setValue(SECTION, "port", this.port);
        ini.setValue(SECTION, "user", this.user);
        ini.setValue(SECTION, "password", this.password);
        ini.setValue(SECTION, "email", this.email);
        ini.setValue(SECTION, "domain", this.domain);
        ini.setValue(SECTION, "domains", listText(this.domains));
        ini.setValue(SECTION, "recipients", listText(this.recipients));
        ini.setValue(SECTION, "folder", this.folder);
        ini.setValue(SECTION, "subject", this.subject);
        ini.setValue(SECTION, "timeout", this.timeout);
        ini.setValue(SECTION, "interval", this.interval);
        ini.setValue(SECTION, "limit", this.limit);
        ini.setValue(SECTION, "retries", this.retryCount);
        ini.setValue(SECTION, "security", this.securityMode);
        ini.setValue(SECTION, "auth", this.authEnabled);
        ini.setValue(SECTION, "debug", this.debugMode);
        ini.setValue(SECTION, "autostart", this.autoStart);
        ini.setValue(SECTION, "delivery", this.deliveryMode);
        ini.setValue(SECTION, "keepcopy", this.keepCopy);
        ini.setValue(SECTION, "multipart", this.multipart);
        ini.setValue(SECTION_SMTP, "host", this.smtpHost);
        ini.setValue(SECTION_SMTP, "port", this.smtpPort);
        ini.setValue(SECTION_SMTP, "dns", listText(this.nameServers));
        ini.setValue(SECTION_OPTIONS, "rangemode", this.rangeMode);
        ini.setValue(SECTION_OPTIONS, "range1low", this.firstRangeLow);
        ini.setValue(SECTION_OPTIONS, "range1high", this.firstRangeHigh);
        ini.setValue(SECTION_OPTIONS, "range2low", this.secondRangeLow);
        ini.setValue(SECTION_OPTIONS, "range2high", this.secondRangeHigh);
        ini.setValue(SECTION_OPTIONS, "retain", this.retainEnabled);
        ini.setValue(SECTION_OPTIONS, "retaincount", this.retainCount);
        ini.setValue(SECTION_OPTIONS, "expiremode", this.expireMode);
        ini.setValue(SECTION_OPTIONS, "option", this.optionEnabled);
        ini.setValue(SECTION_DIALER, "status", this.connectionStatus);
        ini.setValue(SECTION_DIALER, "prompt", this.promptUser);
        ini.setValue(SECTION_DIALER, "command", this.dialCommand);
        ini.setValue(SECTION_DIALER, "entry", this.dialEntry);
        ini.saveFile();
        return true;
    }

    private static int intValue(IniFile ini, String section, String key, int fallback) {
        try {
            return ini.getValueAsInt(section, key);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static ArrayList listValue(String text) {
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(text, ",");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() > 0) {
                list.add(item);
            }
        }
        return list;
    }

    private static String listText(ArrayList list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    public String getName() { return this.name; }

    public String getLabel() { return this.label; }

    public String getHost() { return this.host; }

    public void setHost(String host) { this.host = host; }

    public String getHostName() { return this.host; }

    public String getServer() { return this.host; }

    public int getPort() { return this.port; }

    public void setPort(int port) { this.port = port; }

    public String getUser() { return this.user; }

    public void setUser(String user) { this.user = user; }

    public String getUserName() { return this.user; }

    public String getUsername() { return this.user; }

    public void setUsername(String user) { this.user = user; }

    public String getPassword() { return this.password; }

    public void setPassword(String password) { this.password = password; }

    public String getEmail() { return this.email; }

    public void setDomain(String domain) { this.domain = domain; }

    public ArrayList getDomains() { return this.domains; }

    public void setDomains(ArrayList domains) { this.domains = domains; }

    public ArrayList getRecipients() { return this.recipients; }

    public String getFolder() { return this.folder; }

    public String getSubject() { return this.subject; }

    public int getTimeout() { return this.timeout; }

    public void setTimeout(int timeout) { this.timeout = timeout; }

    public int getInterval() { return this.interval; }

    public void setInterval(int interval) { this.interval = interval; }

    public int getLimit() { return this.limit; }

    public void setLimit(int limit) { this.limit = limit; }

    public void setRetryLimit(int retries) { this.retryCount = retries; }

    public int getSecurityMode() { return this.securityMode; }

    public void setSecurityMode(int mode) { this.securityMode = mode; }

    public int getSslMode() { return this.securityMode; }

    public void setSslMode(int mode) { this.securityMode = mode; }

    public void setSslEnabled(boolean flag) { this.securityMode = flag ? 1 : 2; }

    public boolean isSslTls() { return this.securityMode == 1; }

    public boolean isSecure() { return this.securityMode == 1; }

    public boolean isAuthEnabled() { return this.authEnabled; }

    public void setAuthEnabled(boolean flag) { this.authEnabled = flag; }

    public boolean isSmtpAuth() { return this.authEnabled; }

    public void setSmtpAuth(boolean flag) { this.authEnabled = flag; }

    public boolean getDebugMode() { return this.debugMode; }

    public void setDebugMode(boolean flag) { this.debugMode = flag; }

    public boolean getAutoStart() { return this.autoStart; }

    public void setAutoStart(boolean flag) { this.autoStart = flag; }

    public int getDeliveryMode() { return this.deliveryMode; }

    public void setDeliveryMode(int mode) { this.deliveryMode = mode; }

    public int getMode() { return this.deliveryMode; }

    public void setDirectDelivery(boolean flag) { this.deliveryMode = flag ? 1 : 2; }

    public void setKeepCopy(boolean flag) { this.keepCopy = flag; }

    public boolean isDeleteAfter() { return !this.keepCopy; }

    public boolean isMultipart() { return this.multipart; }

    public String getSmtpHost() { return this.smtpHost; }

    public void setSmtpHost(String host) { this.smtpHost = host; }

    public int getSmtpPort() { return this.smtpPort; }

    /** The name servers the direct delivery asks for the mail exchangers. */
    public ArrayList getNameServers() { return this.nameServers; }

    public void setSmtpPort(int port) { this.smtpPort = port; }

    public int getRangeMode() { return this.rangeMode; }

    public void setRangeMode(int mode) { this.rangeMode = mode; }

    public int getFirstRangeLow() { return this.firstRangeLow; }

    public void setFirstRangeLow(int value) { this.firstRangeLow = value; }

    public int getFirstRangeHigh() { return this.firstRangeHigh; }

    public void setFirstRangeHigh(int value) { this.firstRangeHigh = value; }

    public int getSecondRangeLow() { return this.secondRangeLow; }

    public void setSecondRangeLow(int value) { this.secondRangeLow = value; }

    public int getSecondRangeHigh() { return this.secondRangeHigh; }

    public void setSecondRangeHigh(int value) { this.secondRangeHigh = value; }

    public boolean isRetainEnabled() { return this.retainEnabled; }

    public void setRetainEnabled(boolean flag) { this.retainEnabled = flag; }

    public int getRetainCount() { return this.retainCount; }

    public void setRetainCount(int count) { this.retainCount = count; }

    public int getExpireMode() { return this.expireMode; }

    public void setExpireMode(int mode) { this.expireMode = mode; }

    public boolean isOptionEnabled() { return this.optionEnabled; }

    public void setOptionEnabled(boolean flag) { this.optionEnabled = flag; }

    public int getConnectionStatus() { return this.connectionStatus; }

    public void setConnectionStatus(int status) { this.connectionStatus = status; }

    public int getPromptUser() { return this.promptUser; }
}
