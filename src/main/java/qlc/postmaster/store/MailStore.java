package qlc.postmaster.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.framework.Initialisable;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.QueuedItem;
import qlc.postmaster.mail.store.StoredMessage;
import qlc.postmaster.mail.store.StoreException;
import qlc.qsm.QSMHost;
import qlc.qsm.QSMRuntime;
import qlc.qsm.config.Configuration;
import qlc.qsm.license.LicenseException;
import qlc.qsm.manager.QSMUser;
import qlc.qsm.manager.QSMUserManager;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.PMCrypto;

/**
 * The registry of the mail server's accounts: plain accounts, mail rules
 * (local users) and mailings. Loads them from and saves them to the store
 * file in the settings directory, checks passwords and holds the counters
 * of the whole server. Observers are told whenever the accounts change.
 */
public class MailStore extends Observable implements Configurable, Initialisable {

    public static final int KIND_ACCOUNT = 1;

    public static final int KIND_RULE = 2;

    public static final int KIND_MAILING = 3;

    private static final String SECTION_PREFIX = "account.";

    private static final String SETTINGS_SECTION = "store";

    private static final String DEFAULT_SECTION = "defaultRule";

    private static String storePath = PMConf.getLogDir() + "mailstore.ini";

    private Vector accounts = new Vector();

    private MailStatistics systemStats = new MailStatistics();

    private AccessListConfig accessConfig = null;

    private MailRule defaultRule = null;

    private int warningPercent = 10;

    private boolean enabled = true;

    private boolean active = true;

    private int limit = 0;

    private int mode = 1;

    private MailRule selectedRule = null;

    private boolean loadFailed = false;

    public MailStore() {
        super();
    }

    public boolean load(Configuration config) {
        return load();
    }

    /**
     * Reads every account of the store file; a missing file leaves the store empty.
     */
    public synchronized boolean load() {
        Vector loaded = new Vector();
        IniFile ini = new IniFile(storePath);
        loadFailed = false;
        try {
            ini.loadFile();
        } catch (Exception noFile) {
            if (PMConf.debugEnabled) noFile.printStackTrace();
            if (new File(storePath).exists()) {
                loadFailed = true;
                return false;
            }
            accounts = loaded;
            return true;
        }
        try {
            warningPercent = ini.getValueAsInt(SETTINGS_SECTION, "warningPercent");
        } catch (Exception e) {
            warningPercent = 10;
        }
        enabled = readFlag(ini, SETTINGS_SECTION, "enabled", true);
        active = readFlag(ini, SETTINGS_SECTION, "active", true);
        limit = readInt(ini, SETTINGS_SECTION, "limit");
        try {
            mode = ini.getValueAsInt(SETTINGS_SECTION, "mode");
        } catch (Exception e) {
            mode = 1;
        }
        String[] sections = ini.getSubjects();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].equals(DEFAULT_SECTION)) {
                Account rule = readAccount(ini, sections[i]);
                if (rule instanceof MailRule) defaultRule = (MailRule) rule;
            } else if (sections[i].startsWith(SECTION_PREFIX)) {
                Account account = readAccount(ini, sections[i]);
                if (account != null) loaded.add(account);
            }
        }
        accounts = loaded;
        setChanged();
        notifyObservers();
        return true;
    }

    public boolean reload() {
        return load();
    }

    public boolean init() {
        return true;
    }

    public boolean destroy() {
        return save();
    }

    public void start() {
        setChanged();
        notifyObservers();
    }

    /**
     * Writes every account to the store file.
     */
    public synchronized boolean save() {
        if (loadFailed) return false;
        IniFile ini = new IniFile(storePath);
        ini.setValue(SETTINGS_SECTION, "warningPercent", warningPercent);
        ini.setValue(SETTINGS_SECTION, "enabled", enabled);
        ini.setValue(SETTINGS_SECTION, "active", active);
        ini.setValue(SETTINGS_SECTION, "limit", limit);
        ini.setValue(SETTINGS_SECTION, "mode", mode);
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            writeAccount(ini, SECTION_PREFIX + account.getName(), account);
        }
        if (defaultRule != null) writeAccount(ini, DEFAULT_SECTION, defaultRule);
        ini.saveFile();
        setChanged();
        notifyObservers();
        return true;
    }

    private Account readAccount(IniFile ini, String section) {
        Account account;
        int kind;
        try {
            kind = ini.getValueAsInt(section, "kind");
        } catch (Exception e) {
            kind = KIND_ACCOUNT;
        }
        if (kind == KIND_RULE) account = new MailRule();
        else if (kind == KIND_MAILING) account = new Mailing();
        else account = new Account();

        account.setName(ini.getValue(section, "name"));
        account.setAddress(ini.getValue(section, "address"));
        String alias = ini.getValue(section, "alias");
        if (alias.length() > 0) account.setAlias(alias);
        String secret = ini.getValue(section, "password");
        if (secret.length() > 0) {
            try {
                account.setPassword(new String(PMCrypto.decrypt(secret)));
            } catch (Exception e) {
                if (PMConf.debugEnabled) e.printStackTrace();
            }
        }
        account.setValidFrom(readDate(ini, section, "validFrom"));
        account.setValidUntil(readDate(ini, section, "validUntil"));
        account.setLastUsed(readDate(ini, section, "lastUsed"));
        account.setTimeout2(readInt(ini, section, "timeout"));
        account.setEnabled2(ini.getValueAsBoolean(section, "enabled"));
        account.setVerified(ini.getValueAsBoolean(section, "verified"));
        account.setDirty(ini.getValueAsBoolean(section, "dirty"));
        account.setWhitelist(readList(ini, section, "whitelist"));
        account.setBlacklist(readList(ini, section, "blacklist"));
        account.setDisplayName(ini.getValue(section, "description"));
        account.setLocked(ini.getValueAsBoolean(section, "locked"));
        account.setArchived(ini.getValueAsBoolean(section, "archived"));
        account.setAdministrator(ini.getValueAsBoolean(section, "administrator"));
        account.setQuota(readInt(ini, section, "quota"));
        account.setPermissions(readInt(ini, section, "permissions"));
        account.setMailboxSettings(readInt(ini, section, "mailboxSettings"));
        account.setFilterSettings(readInt(ini, section, "filterSettings"));

        if (account instanceof AccessSettings) {
            AccessSettings settings = (AccessSettings) account;
            settings.setBatchSize(readInt(ini, section, "batchSize"));
            settings.setTimeout(readInt(ini, section, "interval"));
            settings.setRetryLimit(readInt(ini, section, "retryLimit"));
            settings.setPriority(readInt(ini, section, "priority"));
            settings.setQuiet(ini.getValueAsBoolean(section, "sendLocal"));
            settings.setDebug(ini.getValueAsBoolean(section, "sendExternal"));
            settings.setTracing(ini.getValueAsBoolean(section, "sizeLimit"));
        }
        if (account instanceof MailRule) {
            MailRule rule = (MailRule) account;
            rule.setQuota(readInt(ini, section, "quota"));
            rule.setStopped(ini.getValueAsBoolean(section, "quotaEnabled"));
            rule.setEnabled(ini.getValueAsBoolean(section, "active"));
            rule.setVerbose(ini.getValueAsBoolean(section, "verbose"));
            rule.setDeleteAfter(ini.getValueAsBoolean(section, "deleteAfter"));
            rule.setTimeFilter(ini.getValueAsBoolean(section, "timeFilter"));
            rule.setNotify(ini.getValueAsBoolean(section, "notify"));
            rule.setMailbox(ini.getValueAsBoolean(section, "marked"));
            rule.setLogged2(ini.getValueAsBoolean(section, "logged"));
            rule.setBounced2(ini.getValueAsBoolean(section, "bounced"));
            rule.setLabel2(ini.getValueAsBoolean(section, "showSign"));
            rule.setForward2(ini.getValueAsBoolean(section, "forwardCopy"));
            rule.setLabel(ini.getValue(section, "label"));
            rule.setRetries(ini.getValueAsBoolean(section, "retryEnabled"));
            rule.setAnyDay(ini.getValueAsBoolean(section, "masquerade"));
            try {
                rule.setLastRun(Long.parseLong(ini.getValue(section, "lastRun")));
            } catch (NumberFormatException e) {
                rule.setLastRun(0L);
            }
        }
        if (account instanceof Mailing) {
            Mailing mailing = (Mailing) account;
            mailing.setSslEnabled(ini.getValueAsBoolean(section, "ssl"));
            mailing.setScheduled(ini.getValueAsBoolean(section, "scheduled"));
            mailing.setReadOnly(ini.getValueAsBoolean(section, "readOnly"));
            mailing.setKeepCopy(ini.getValueAsBoolean(section, "keepCopy"));
            mailing.setCompressed(ini.getValueAsBoolean(section, "compressed"));
            mailing.setVerifyCert(ini.getValueAsBoolean(section, "verifyCert"));
            mailing.setListed(ini.getValueAsBoolean(section, "listed"));
            mailing.setShared(ini.getValueAsBoolean(section, "shared"));
            mailing.setDayLimitEnabled(ini.getValueAsBoolean(section, "dayLimitEnabled"));
            mailing.setDayLimit(readInt(ini, section, "dayLimit"));
            mailing.setModerated(ini.getValueAsBoolean(section, "moderated"));
            mailing.setFiltered(ini.getValueAsBoolean(section, "filtered"));
            mailing.setStrictFiltered(ini.getValueAsBoolean(section, "strictFiltered"));
        }
        return account;
    }

    private void writeAccount(IniFile ini, String section, Account account) {
        ini.setValue(section, "kind", account.getKind());
        ini.setValue(section, "name", account.getName());
        ini.setValue(section, "address", account.getAddress());
        ini.setValue(section, "alias", account.getAlias());
        if (account.getPassword() != null) {
            ini.setValue(section, "password",
                new String(PMCrypto.encrypt(account.getPassword())));
        }
        writeDate(ini, section, "validFrom", account.getValidFrom());
        writeDate(ini, section, "validUntil", account.getValidUntil());
        writeDate(ini, section, "lastUsed", account.getLastUsed());
        ini.setValue(section, "timeout", account.getTimeout2());
        ini.setValue(section, "enabled", account.isEnabled2());
        ini.setValue(section, "verified", account.isVerified());
        ini.setValue(section, "dirty", account.isDirty());
        writeList(ini, section, "whitelist", account.getWhitelist());
        writeList(ini, section, "blacklist", account.getBlacklist());
        ini.setValue(section, "description", account.getDescription());
        ini.setValue(section, "locked", account.isLocked());
        ini.setValue(section, "archived", account.isArchived());
        ini.setValue(section, "administrator", account.isAdministrator());
        ini.setValue(section, "quota", account.getQuota());
        ini.setValue(section, "permissions", account.getPermissions());
        ini.setValue(section, "mailboxSettings", account.getMailboxSettings());
        ini.setValue(section, "filterSettings", account.getFilterSettings());

        if (account instanceof AccessSettings) {
            AccessSettings settings = (AccessSettings) account;
            ini.setValue(section, "batchSize", settings.getBatchSize());
            ini.setValue(section, "interval", settings.getTimeout());
            ini.setValue(section, "retryLimit", settings.getRetryLimit());
            ini.setValue(section, "priority", settings.getPriority());
            ini.setValue(section, "sendLocal", settings.isQuiet());
            ini.setValue(section, "sendExternal", settings.isDebug());
            ini.setValue(section, "sizeLimit", settings.isTracing());
        }
        if (account instanceof MailRule) {
            MailRule rule = (MailRule) account;
            ini.setValue(section, "quota", rule.getQuota());
            ini.setValue(section, "quotaEnabled", rule.getStopped());
            ini.setValue(section, "active", rule.isEnabled());
            ini.setValue(section, "verbose", rule.isVerbose());
            ini.setValue(section, "deleteAfter", rule.getDeleteAfter());
            ini.setValue(section, "timeFilter", rule.getTimeFilter());
            ini.setValue(section, "notify", rule.getNotify());
            ini.setValue(section, "marked", rule.isMarkedFlag());
            ini.setValue(section, "logged", rule.isLogged2());
            ini.setValue(section, "bounced", rule.isBounced2());
            ini.setValue(section, "showSign", rule.isLabel2());
            ini.setValue(section, "forwardCopy", rule.isForward2());
            ini.setValue(section, "label", rule.getLabel());
            ini.setValue(section, "retryEnabled", rule.hasMaxAge());
            ini.setValue(section, "masquerade", rule.getMasquerade());
            ini.setValue(section, "lastRun", Long.toString(rule.getLastRun()));
        }
        if (account instanceof Mailing) {
            Mailing mailing = (Mailing) account;
            ini.setValue(section, "ssl", mailing.isSslEnabled());
            ini.setValue(section, "scheduled", mailing.isScheduled());
            ini.setValue(section, "readOnly", mailing.isReadOnly());
            ini.setValue(section, "keepCopy", mailing.isKeepCopy());
            ini.setValue(section, "compressed", mailing.isCompressed());
            ini.setValue(section, "verifyCert", mailing.isVerifyCert());
            ini.setValue(section, "listed", mailing.isRepeating());
            ini.setValue(section, "shared", mailing.isHtml());
            ini.setValue(section, "dayLimitEnabled", mailing.hasPriority());
            ini.setValue(section, "dayLimit", mailing.getDayLimit());
            ini.setValue(section, "moderated", mailing.isTracked());
            ini.setValue(section, "filtered", mailing.isTest());
            ini.setValue(section, "strictFiltered", mailing.isConfirmed());
        }
    }

    private static int readInt(IniFile ini, String section, String key) {
        try {
            return ini.getValueAsInt(section, key);
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean readFlag(IniFile ini, String section, String key, boolean absent) {
        String value = ini.getValue(section, key);
        if (value.length() == 0) return absent;
        return Boolean.valueOf(value).booleanValue();
    }

    private static Date readDate(IniFile ini, String section, String key) {
        try {
            return new Date(Long.parseLong(ini.getValue(section, key)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void writeDate(IniFile ini, String section, String key, Date date) {
        if (date != null) ini.setValue(section, key, Long.toString(date.getTime()));
    }

    private static java.util.ArrayList readList(IniFile ini, String section, String key) {
        java.util.ArrayList list = new java.util.ArrayList();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(ini.getValue(section, key), ",");
        while (tokens.hasMoreTokens()) list.add(tokens.nextToken().trim());
        return list;
    }

    private static void writeList(IniFile ini, String section, String key, java.util.ArrayList list) {
        StringBuffer value = new StringBuffer();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (i > 0) value.append(',');
            value.append(list.get(i));
        }
        ini.setValue(section, key, value.toString());
    }

    // ---- the registry ----

    /**
     * Adds an account and saves the store; refused (false) when an account of that
     * name exists.
     *
     * @throws LicenseException when the licence's user limit is reached
     */
    public boolean addAccount(Account account) throws LicenseException {
        return addAccount(account, true);
    }

    public synchronized boolean addAccount(Account account, boolean saveNow) throws LicenseException {
        if (License.getUserLimit() + 1 <= getUserCount()) {
            throw new LicenseException();
        }
        if (account == null || account.getName() == null || getAccount(account.getName()) != null) {
            return false;
        }
        accounts.add(account);
        if (saveNow) return save();
        setChanged();
        notifyObservers();
        return true;
    }

    /**
     * Puts an account back into the store (no licence check: the account was
     * counted when it was created) and saves the store.
     */
    public synchronized boolean storeAccount(Account account) {
        if (account == null || account.getName() == null) return false;
        if (!accounts.contains(account)) {
            if (getAccount(account.getName()) != null) return false;
            accounts.add(account);
        }
        return save();
    }

    public boolean updateAccount(Account account) {
        if (!isKnown(account)) return false;
        return save();
    }

    /**
     * Saves a changed mail rule.
     *
     * @throws LicenseException when the store holds more users than addAccount lets in
     *         (a store written under a larger licence)
     */
    public boolean updateRule(MailRule rule) throws LicenseException {
        if (License.getUserLimit() + 1 < getUserCount()) {
            throw new LicenseException();
        }
        return updateAccount(rule);
    }

    /**
     * Stores a mail rule; an other entry of the same name is replaced only when asked.
     */
    public synchronized boolean saveRule(MailRule rule, boolean replace) {
        Account other = getAccount(rule.getName());
        if (other != null && other != rule) {
            if (!replace) return false;
            accounts.remove(other);
        }
        return storeAccount(rule);
    }

    public synchronized boolean renameAccount(String newName, Account account) {
        if (!isKnown(account)) return false;
        Account other = getAccount(newName);
        if (other != null && other != account) return false;
        account.setName(newName);
        return save();
    }

    public boolean removeAccount(Account account) {
        return removeAccount(account, true);
    }

    public synchronized boolean removeAccount(Account account, boolean saveNow) {
        if (!accounts.remove(account)) return false;
        if (saveNow) return save();
        setChanged();
        notifyObservers();
        return true;
    }

    public boolean dropAccount(Account account) {
        return removeAccount(account, true);
    }

    public boolean dropAccount(Account account, boolean saveNow) {
        return removeAccount(account, saveNow);
    }

    public boolean isNameTaken(String name) {
        return getAccount(name) != null;
    }

    public synchronized boolean isAliasTaken(String alias) {
        if (alias == null) return false;
        for (int i = 0; i < accounts.size(); i++) {
            if (alias.equalsIgnoreCase(((Account) accounts.get(i)).getAlias())) return true;
        }
        return false;
    }

    /**
     * The mail rules (local users' mailboxes) of the store.
     */
    public synchronized Vector getMailboxes() {
        Vector mailboxes = new Vector();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i) instanceof MailRule) mailboxes.add(accounts.get(i));
        }
        return mailboxes;
    }

    public synchronized Account getAccount(String name) {
        if (name == null) return null;
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            if (name.equalsIgnoreCase(account.getName())) return account;
        }
        return null;
    }

    public Account findAccount(String name) {
        return getAccount(name);
    }

    public Object findUser(String login) {
        return getAccount(login);
    }

    public Object lookupUser(String login) {
        return getAccount(login);
    }

    public Object lookup(String login) {
        return getAccount(login);
    }

    public Object getEntry(String login) {
        return getAccount(login);
    }

    public boolean exists(String name) {
        return getAccount(name) != null;
    }

    /**
     * The rule new local users start from; a rule with the MailRule defaults
     * until one is stored.
     */
    public synchronized MailRule getDefaultRule() {
        if (defaultRule == null) defaultRule = new MailRule();
        return defaultRule;
    }

    public MailRule getMailRule() {
        return getDefaultRule();
    }

    public synchronized boolean storeRule(MailRule rule, boolean saveNow) {
        defaultRule = rule;
        if (saveNow) return save();
        return true;
    }

    public MailRule getRule(String name) {
        return findRule(name);
    }

    /**
     * The mail rule (local user) of that name, null for other kinds of account.
     */
    public MailRule findRule(String name) {
        Account account = getAccount(name);
        if (account instanceof MailRule) return (MailRule) account;
        return null;
    }

    public synchronized Vector getAccounts() {
        return new Vector(accounts);
    }

    public synchronized String[] getUserNames() {
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Account) accounts.get(i)).getName();
        }
        return names;
    }

    public String[] getUsers() {
        return getUserNames();
    }

    /**
     * The name of every account with its address.
     */
    public synchronized java.util.HashMap getAccountMap() {
        java.util.HashMap map = new java.util.HashMap();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            map.put(account.getName(), account.getAddress());
        }
        return map;
    }

    public synchronized int getUserCount() {
        return accounts.size();
    }

    public int getAccountCount() {
        return getUserCount();
    }

    public boolean isKnown(Account account) {
        return account != null && accounts.contains(account);
    }

    public Account findByLogin(String login) {
        return getAccount(login);
    }

    /**
     * The account whose full name, without blanks and in lower case, is the given one.
     */
    public synchronized Account findBySqName(String sqName) {
        if (sqName == null) return null;
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            if (sqName.equals(account.getNormalizedAddress())) return account;
        }
        return null;
    }

    public Account findByFullName(String fullName) {
        return findBySqName(Account.normalizeAddress(fullName));
    }

    public boolean containsFullName(String fullName) {
        return findByFullName(fullName) != null;
    }

    public boolean hasLogin(String login) {
        return getAccount(login) != null;
    }

    public boolean hasRealName(String realName) {
        return containsFullName(realName);
    }

    // ---- passwords ----

    /**
     * Checks the password of an account: against the account's own password, or,
     * for an account bound to a user of the host, against the host's user directory.
     */
    public boolean checkPassword(String login, String password) {
        Account account = getAccount(login);
        if (account == null || password == null) return false;
        if (account.getPassword() != null) return account.getPassword().equals(password);
        QSMUserManager users = getUserManager();
        return users != null && users.authenticate(login, password);
    }

    public boolean isValidPair(String login, String password) {
        return checkPassword(login, password);
    }

    public boolean verifyPassword(String login, String password) {
        return checkPassword(login, password);
    }

    public boolean authenticate(String login, String password) {
        return checkPassword(login, password);
    }

    public boolean checkUser(String login, String password) {
        return checkPassword(login, password);
    }

    // ---- users of the host ----

    /**
     * Creates an account of the given kind for a user of the host; false when an
     * account of that name exists or the licence allows no more users.
     */
    public boolean bindUser(String login, int kind) {
        return bindUserToFirm(login, kind, null);
    }

    public boolean bindUserToFirm(String login, int kind, String firm) {
        if (login == null || login.trim().length() == 0 || hasLogin(login)) return false;
        Account account;
        if (kind == KIND_RULE) account = new MailRule();
        else if (kind == KIND_MAILING) account = new Mailing();
        else account = new Account();
        account.setName(login.trim());
        QSMUserManager users = getUserManager();
        if (users != null) {
            QSMUser user = users.getQSMUser(login.trim());
            if (user != null && user.getRealName() != null) account.setAddress(user.getRealName());
        }
        if (firm != null) account.setAlias(firm);
        try {
            return addAccount(account);
        } catch (LicenseException e) {
            if (PMConf.debugEnabled) e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes sure the mail folder of the account exists.
     */
    public void openAccount(Account account) throws StoreException, MessageStoreException {
        if (account == null) return;
        FolderFactory.getMessageStore(account);
    }

    public MessageStore getMessageStore(Account account) throws StoreException, MessageStoreException {
        return FolderFactory.getMessageStore(account);
    }

    public MessageStore getDefaultStore(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    private QSMUserManager getUserManager() {
        try {
            return (QSMUserManager) QSMRuntime.getManager(QSMHost.USER_MANAGER);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- counters and settings ----

    public MailStatistics getStatistics() {
        return systemStats;
    }

    public MailStatistics getStats() {
        return systemStats;
    }

    public MailStatistics getUsageCounters() {
        return systemStats;
    }

    public MailStatistics getSystemStats() {
        return systemStats;
    }

    /**
     * The number of messages in the mail folders of all local users.
     */
    public int getMessageCount() {
        int count = 0;
        Vector all = getAccounts();
        for (int i = 0; i < all.size(); i++) {
            Account account = (Account) all.get(i);
            if (account.getKind() != KIND_RULE) continue;
            try {
                count += FolderFactory.getMessageStore(account).count();
            } catch (Exception e) {
                if (PMConf.debugEnabled) e.printStackTrace();
            }
        }
        return count;
    }

    public int getWarningPercent() {
        return warningPercent;
    }

    public synchronized AccessListConfig getAccessConfig() {
        if (accessConfig == null) accessConfig = new AccessListConfig(this);
        return accessConfig;
    }

    public AccessListConfig getArchiveSettings() {
        return getAccessConfig();
    }

    public AccessListConfig getStoreReporter() {
        return getAccessConfig();
    }

    public AccessListConfig getAccessList() {
        return getAccessConfig();
    }

    // ---- the members the web pages use ----

    public boolean addMailing(Mailing mailing) throws LicenseException {
        return addAccount(mailing);
    }

    public boolean saveMailing(Mailing mailing) {
        return storeAccount(mailing);
    }

    public boolean saveAccount(Account account) {
        return storeAccount(account);
    }

    public boolean updateMailing(Mailing mailing) {
        return updateAccount(mailing);
    }

    /**
     * Puts the mailing in place of the one known under the old name or address.
     */
    public synchronized boolean replaceMailing(String oldName, Mailing mailing) {
        Mailing old = getMailing(oldName);
        if (old != null && old != mailing) accounts.remove(old);
        return storeAccount(mailing);
    }

    /**
     * The mailing of that name or address.
     */
    public synchronized Mailing getMailing(String name) {
        if (name == null) return null;
        for (int i = 0; i < accounts.size(); i++) {
            Object entry = accounts.get(i);
            if (!(entry instanceof Mailing)) continue;
            Mailing mailing = (Mailing) entry;
            if (name.equalsIgnoreCase(mailing.getName()) || name.equalsIgnoreCase(mailing.getAddress())) {
                return mailing;
            }
        }
        return null;
    }

    public boolean renameRule(String newName, MailRule rule) {
        return renameAccount(newName, rule);
    }

    public boolean deleteAccount(String name) {
        return removeAccount(getAccount(name));
    }

    public boolean removeAccount(String name) {
        return deleteAccount(name);
    }

    /**
     * Puts the account into the group (its firm, as bindUserToFirm sets it);
     * saved with the next save().
     */
    public synchronized boolean renameAccount(String login, String group) {
        Account account = getAccount(login);
        if (account == null) return false;
        account.setAlias(group);
        return true;
    }

    public boolean containsLogin(String login) {
        return hasLogin(login);
    }

    public boolean containsName(String name) {
        return isNameTaken(name);
    }

    public boolean containsRealLogin(String login) {
        return isAliasTaken(login);
    }

    /**
     * Whether an account has the address.
     */
    public synchronized boolean hasAddress(String address) {
        if (address == null) return false;
        for (int i = 0; i < accounts.size(); i++) {
            if (address.equalsIgnoreCase(((Account) accounts.get(i)).getAddress())) return true;
        }
        return false;
    }

    /**
     * Whether an account shows the name.
     */
    public synchronized boolean hasDisplayName(String name) {
        if (name == null) return false;
        for (int i = 0; i < accounts.size(); i++) {
            if (name.equalsIgnoreCase(((Account) accounts.get(i)).getDescription())) return true;
        }
        return false;
    }

    public synchronized String[] getAddresses() {
        String[] addresses = new String[accounts.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = ((Account) accounts.get(i)).getAddress();
        }
        return addresses;
    }

    public String[] getLogins() {
        return getUserNames();
    }

    public String[] getNames() {
        return getUserNames();
    }

    public String[] listUserNames() {
        return getUserNames();
    }

    public int getCount() {
        return getUserCount();
    }

    /**
     * The number of local users (mail rules).
     */
    public int getLUC() {
        return getMailboxes().size();
    }

    /**
     * What the incoming page lists: for 1, the messages in the mail folders of
     * the local users; for 4, the messages waiting in the outgoing queue.
     */
    public Enumeration getItems(int kind) {
        Vector items = new Vector();
        if (kind == 1) {
            Vector rules = getMailboxes();
            for (int r = 0; r < rules.size(); r++) {
                MailRule rule = (MailRule) rules.get(r);
                try {
                    MessageStore folder = getMessageStore(rule);
                    int count = folder.count();
                    for (int i = 1; i <= count; i++) {
                        MimeMessage message = readMessage(folder.getMessageStream(i));
                        items.add(new StoredMessage(folder.nameOf(i), senderOf(message),
                            folder.getSubject(i), dateOf(message), folder.sizeOf(i),
                            statusOf(message), rule.getName(), rule.isLocked()));
                    }
                } catch (Exception e) {
                    if (PMConf.debugEnabled) e.printStackTrace();
                }
            }
        } else if (kind == 4) {
            File[] queued = new File(PMConf.getQueueDir()).listFiles();
            for (int i = 0; queued != null && i < queued.length; i++) {
                if (!queued[i].isFile()) continue;
                MimeMessage message = null;
                try {
                    message = readMessage(new FileInputStream(queued[i]));
                } catch (IOException e) {
                    if (PMConf.debugEnabled) e.printStackTrace();
                }
                items.add(new QueuedItem(queued[i].getName(), recipientOf(message),
                    queued[i].length(), statusOf(message)));
            }
        }
        return items.elements();
    }

    // the headers of a stored message; null when they cannot be read
    private static MimeMessage readMessage(InputStream in) {
        try {
            try {
                return new MimeMessage(Session.getDefaultInstance(new Properties()), in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            if (PMConf.debugEnabled) e.printStackTrace();
            return null;
        }
    }

    private static String senderOf(MimeMessage message) {
        try {
            Address[] from = message.getFrom();
            if (from != null && from.length > 0) return from[0].toString();
        } catch (Exception e) {
        }
        return "";
    }

    private static String recipientOf(MimeMessage message) {
        try {
            Address[] to = message.getAllRecipients();
            if (to != null && to.length > 0) return to[0].toString();
        } catch (Exception e) {
        }
        return "";
    }

    private static String dateOf(MimeMessage message) {
        try {
            Date sent = message.getSentDate();
            if (sent != null) return sent.toString();
        } catch (Exception e) {
        }
        return "";
    }

    // the Status header mail folders keep their read marks in
    private static String statusOf(MimeMessage message) {
        try {
            String status = message.getHeader("Status", null);
            if (status != null) return status;
        } catch (Exception e) {
        }
        return "";
    }

    public MailRule createUser() {
        return new MailRule();
    }

    public Account getDefaultAccount() {
        return getDefaultRule();
    }

    public Account getCurrentAccount() {
        return getDefaultAccount();
    }

    public Account forSession(String login) {
        return findAccount(login);
    }

    public AccessListConfig getAccessListConfig() {
        return getAccessConfig();
    }

    public MessageStore getRootFolder(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    public MessageStore openStore(Account account) throws StoreException, MessageStoreException {
        return getMessageStore(account);
    }

    public boolean refresh() {
        return reload();
    }

    public boolean setLevel(String login, int kind) {
        return bindUser(login, kind);
    }

    public boolean setLevelWithDomain(String login, int kind, String firm) {
        return bindUserToFirm(login, kind, firm);
    }

    public boolean canModify(Account account) {
        return isKnown(account);
    }

    /**
     * Switches an account on or off and saves the store.
     */
    public boolean applyFlag(Account account, boolean enabled) {
        if (!isKnown(account)) return false;
        account.setEnabled2(enabled);
        return save();
    }

    /**
     * Locks or unlocks an account and saves the store.
     */
    public void applyState(Account account, boolean locked) {
        if (!isKnown(account)) return;
        account.setLocked(locked);
        save();
    }

    public synchronized MailRule getSelectedRule() {
        return selectedRule;
    }

    public synchronized void selectRule(MailRule rule) {
        selectedRule = rule;
    }

    /**
     * Adds a plain account of that name (saved with the next save()).
     *
     * @throws LicenseException when the licence's user limit is reached
     */
    public boolean setValue(String name) throws LicenseException {
        Account account = new Account();
        account.setName(name);
        return addAccount(account, false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public int getLimit() {
        return limit;
    }

    public int getMode() {
        return mode;
    }

    public synchronized void writeReport(PrintWriter writer) {
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            writer.println(e.nextElement().toString());
        }
        writer.flush();
    }
}
