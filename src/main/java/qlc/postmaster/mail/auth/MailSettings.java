/*
 * Keeps one in-memory list of ServerSettings entries (MailMessage, MailAuthenticator and
 * ConnectionInfo objects) and moves it to and from three INI files under the log directory. load()
 * reads the filter file, then the account file, then the alias file; each appends to the shared
 * list and swallows its own errors. Afterwards it prepares and tidies a temp folder for each alias
 * domain. saveFilters, saveAccounts and saveAliases each rebuild one file from the entries of one
 * type code, and the filter file also carries the scalar flags held in the fields. The add,
 * remove, enumerate, count and filter-update methods lock the instance, while the load helpers and
 * both find methods touch the list without the lock.
 */
package qlc.postmaster.mail.auth;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.framework.Initialisable;
import qlc.postmaster.license.License;
import qlc.postmaster.util.Sanitizer;
import qlc.postmaster.util.report.MailAccountReport;
import qlc.postmaster.util.report.MailboxReport;
import qlc.postmaster.util.report.QueueReport;
import qlc.qsm.QSMConf;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.PMCrypto;

/**
 * Loads, holds and saves the filter, account and alias settings.
 */
public class MailSettings
    implements Configurable, Initialisable {

    /**
     * Shared list that holds every kind of entry together. It is filled by the load helpers and
     * addEntry, read by type code through getEntriesOfType, and read by type plus domain in the
     * find methods.
     */
    private ArrayList entries;

    /**
     * Type code compared against ServerSettings.getType(). createEntry, saveFilters and
     * removeFilter use it to select MailMessage entries.
     */
    public static final int TYPE_FILTER = 1;

    public static final int TYPE_ACCOUNT = 2;

    private boolean debugMode = false;

    private boolean verbose = false;

    private boolean autoStart = false;

    private boolean autoStop = false;

    /**
     * loadFilters only ever yields 1 or 2: one stored string maps to 1 and anything else maps to
     * 2. saveFilters writes one of two strings depending on whether this is 1.
     */
    private int deliveryMode = 2;

    private int defaultLevel = 2;

    /**
     * Not persisted by any save method. setRetryCount(0) also clears verbose.
     */
    private int retryCount = 0;

    /**
     * Read from and written to the filter file. It is forced to 10 when loadFilters fails
     * anywhere, and setFailureCount(0) also clears debugMode.
     */
    private int failureCount = 0;

    /**
     * The three paths are resolved once, when the class initializes, so every instance shares them
     * and a later change of the log directory is not picked up.
     */
    private static String aliasesPath = PMConf.getLogDir() + decodeString("");

    private static String filtersPath = PMConf.getLogDir() + decodeString("");

    private static String accountsPath = PMConf.getLogDir() + decodeString("");

    /**
     * Each save method writes its header as a value before writing any entries.
     */
    private String filtersHeader = decodeString("");

    private String accountsHeader = decodeString("");

    private String aliasesHeader = decodeString("");

    /**
     * Not read by this class.
     */
    public static boolean bypassFlag = false;

    /**
     * Constructor for MailSettings
     */
    public MailSettings() {
        super();
        entries= new ArrayList();
    }

    /**
     * Adds an entry; an alias gets its own temp folder.
     *
     * @param entry
     * @return false if the licensed number of aliases is reached
     */
    public synchronized boolean addEntry(ServerSettings entry) {
        // Only ConnectionInfo entries are limited by the license. The check uses equality, so with
        // a limit of 3 and 3 aliases already held, the call returns false and nothing is added.
        if(entry instanceof ConnectionInfo) {
            if(License.getMaxGenGateways()==this.countAliases()) {
                // licensed number of aliases reached
                return false;
            }

            // The domain is appended to the temp root without a separator, so the root must
            // already end with one for the folder to land inside it.
            String temp = entry.getDomain();
            File t = new File(PMConf.getTempRootDir()+temp);
            // A plain file occupying the folder's name is deleted first so that mkdirs can create
            // the directory. The mkdirs result is not checked, and the entry is added either way.
            if(!t.isDirectory()) {
                if(t.exists()) {
                    t.delete();
                }
                t.mkdirs();
            }
        }
        // Non-alias entries go in unchecked, so duplicates are possible.
        entries.add(entry);
        return true;
    }

    /**
     * Removes the first element that is equal to entry by equals(); returns false when none
     * matched.
     */
    public synchronized boolean removeEntry(ServerSettings entry) {
        return entries.remove(entry);
    }

    public synchronized Enumeration getEntries() {
        // The entries are copied into a new Vector while the lock is held, so later changes to the
        // list do not disturb a caller walking the enumeration.
        Vector e= new Vector(entries);
        return e.elements();
    }

    public synchronized Enumeration getEntriesOfType(int type) {
        // filter for entries of the given type
        Vector out= new Vector();
        Enumeration result= null;
        ServerSettings entry= null;

        // Matches keep their list order. An unknown type yields an empty enumeration, not null.
        for(int i= 0; i<entries.size(); i++) {
            entry= (ServerSettings)entries.get(i);
            if(entry.getType()==type) {
                out.addElement((ServerSettings)entries.get(i));
            }
        }
        result= out.elements();
        return result;
    }

    /**
     * load
     */
    public boolean load() {
        // Each loader has its own try block, so a failure in the filter file still lets accounts
        // and aliases load. Entries read before a failure stay in the list.
        try {
            loadFilters();
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        try {
            loadAccounts();
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }

        }
        try {
            loadAliases();
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        // Entries with type code 3 are cast to ConnectionInfo to reach their domain.
        Enumeration en= getEntriesOfType(3);
        String temp= null;

        String home= null;
        // make a temp folder for every alias domain
        while(en.hasMoreElements()) {
            temp= ((ConnectionInfo)en.nextElement()).getDomain();
            // The path is first checked without a trailing separator. The separator is then added
            // because cleanDirectory appends file names directly to the path it gets.
            home = PMConf.getTempRootDir()+temp;
            // If the folder neither exists nor can be created, cleaning is skipped for that
            // domain. The method returns true whenever it reaches the end.
            if(ensureDirectory(home)) {
                home = PMConf.getTempRootDir()+temp+
                    PMConf.fileSeparator;

                // borrar basura del temp!
                this.cleanDirectory(home);
            }
        }
        return true;
    }

    /**
     * loadFilters
     */
    private void loadFilters() {
        try {
            // Only sections whose name starts with the prefix become MailMessage entries; other
            // sections are ignored by the loop.
            IniFile f= new IniFile(filtersPath);
            f.loadFile();
            String[] subjects = f.getSubjects();
            MailMessage message = null;

            String value= null;
            for(int i= 0; i<subjects.length; i++) {
                if(subjects[i].startsWith(decodeString(""))) {
                    message = new MailMessage();
                    message.setEnabled(f.getValueAsBoolean(subjects[i],
                        decodeString("")));
                    message.setSender(f.getValue(subjects[i],
                        decodeString("")));
                    message.setRecipient(f.getValue(subjects[i],
                        decodeString("")));
                    message.setStatus(f.getValueAsInt(subjects[i],
                        decodeString("")));
                    message.setName(f.getValue(subjects[i],
                        decodeString("")));

                    // The stored secret is decrypted with PMCrypto. If decryption throws, the
                    // secret stays an empty string and the rest of the entry still loads.
                    value= f.getValue(subjects[i], decodeString(""));
                    String secret="";
                    try {
                        secret = new String(PMCrypto.decrypt(value));
                    } catch(Exception e) {
                        if(PMConf.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                    message.setSecret(secret);

                    message.setActive(f.getValueAsBoolean(subjects[i],
                        decodeString("")));
                    message.setDeleteAfter(f.getValueAsBoolean(subjects[i],
                        decodeString("")));
                    message.setReplacement(f.getValue(subjects[i],
                        decodeString("")));
                    entries.add(message);
                }
            }
            // The global flags are read after the loop from one fixed section, so an error while
            // reading entries skips them and leaves the earlier values in place.
            this.debugMode= f.getValueAsBoolean(decodeString(""),
                decodeString(""));
            this.autoStart= f.getValueAsBoolean(decodeString(""),
                decodeString(""));
            value= f.getValue(decodeString(""),
                    decodeString(""));
            // A null value here throws into the catch below. That leaves deliveryMode unchanged
            // and sets failureCount to 10.
            this.deliveryMode= (value.equals(decodeString("")) ?
                1 : 2);
            this.failureCount = f.getValueAsInt(decodeString(""),
                decodeString(""));
        } catch(Exception e) {
            // Any exception, including one from loadFile, marks the load as failed by setting
            // failureCount to 10. Messages already added stay in the list.
            this.failureCount = 10;
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * loadAccounts
     */
    private void loadAccounts() {
        try {
            IniFile f = new IniFile(accountsPath);
            f.loadFile();
            String[] subjects = f.getSubjects();
            MailAuthenticator authenticator = null;
            // The section prefix is computed once before the loop, unlike the per-section calls in
            // the other loaders.
            String name= decodeString("");
            for(int i = 0; i<subjects.length; i++) {
                if(subjects[i].startsWith(name)) {
                    authenticator = new MailAuthenticator();
                    authenticator.setDomain(f.getValue(subjects[i],
                        decodeString("")));
                    authenticator.setUser(f.getValue(subjects[i],
                        decodeString("")));
                    authenticator.setPort(f.getValueAsInt(subjects[i],
                        decodeString("")));
                    authenticator.setHost(f.getValue(subjects[i],
                        decodeString("")));
                    // One exception stops the remaining sections, but authenticators added before
                    // it are kept.
                    entries.add(authenticator);
                }
            }
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }

        }

    }

    /**
     * loadAliases
     */
    private void loadAliases() {
        // In PM-only mode no aliases are read at all, so only aliases added later through addEntry
        // can exist.
        if(QSMConf.isPMOnlyMode()) {
             // aliases are not loaded in PM-only mode
        } else {
            try {
                IniFile f= new IniFile(MailSettings.aliasesPath);
                f.loadFile();

                String[] subjects= f.getSubjects();
                ConnectionInfo alias= null;

                for(int i= 0; i<subjects.length; i++) {
                    if(subjects[i].startsWith(decodeString(""))) {
                        alias= new ConnectionInfo();
                        alias.setDomain(f.getValue(subjects[i],
                            decodeString("")));
                        alias.setLabel(f.getValue(subjects[i],
                            decodeString("")));
                        alias.setPort(f.getValueAsInt(subjects[i],
                            decodeString("")));
                        alias.setMailbox(f.getValue(subjects[i],
                            decodeString("")));
                        alias.setUser(f.getValue(subjects[i],
                            decodeString("")));

                        entries.add(alias);
                    }
                }
            } catch(Exception e) {
                if(PMConf.debugEnabled) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * ensureDirectory
     */
    private boolean ensureDirectory(String path) {
        File f = new File(path);
        // mkdir creates only the last path level, not missing parents. The method returns true if
        // the path already is a directory or was just created, and false if, for example, a plain
        // file sits at that path.
        if(!f.isDirectory()&&!f.mkdir()) {
            return false;
        }
        return true;
    }

    /**
     * cleanDirectory
     * Deletes files of one kind and file pairs that are incomplete or empty.
     *
     * @param d directory path ending with a separator
     */
    private void cleanDirectory(String d) {
        File f = new File(d);
        // list() returns null for a path that is not a readable directory, which would throw here.
        // load only calls this after ensureDirectory succeeded.
        int j=f.list().length;
        String[] list = f.list();
        boolean s;
        for(int i= 0; i<j; i++) {
            // Files with this suffix are deleted outright, with no partner check.
            if(list[i].endsWith(decodeString(""))) {
                new File(d+list[i]).delete();
                continue;
            }
            // Names are split into parts, and the first two parts name a pair of partner files.
            // Names with fewer than two parts are left alone.
            String[] split = Sanitizer.split(list[i], "" );
            if(split.length < 2) continue;
            File lock = new File(d+split[0]+""+split[1]+decodeString(""));
            File data = new File(d+split[0]+""+split[1]+decodeString(""));
            // a file without its partner is deleted
            s= lock.exists();
            if(s) {
                if(!data.exists()) {
                    lock.delete();
                    continue;
                }
            }
            s= data.exists();
            if(s) {
                if(!lock.exists()) {
                    data.delete();
                    continue;
                }
            }
            // an empty file is deleted together with its partner
            s= data.exists();
            if(s) {
                if(data.length()==0) {
                    data.delete();
                    if(lock.exists()) {
                        lock.delete();
                    }
                    continue;
                }
            }
            s= lock.exists();
            // Reached only when both files exist and data is non-empty. For example, a 0-byte lock
            // beside 100 bytes of data also removes both files.
            if(s && lock.length()==0) {
                lock.delete();
                if(data.exists()) {
                    data.delete();
                }
            }
        }

    }

    /**
     * writeDefaultConfig
     *
     */
    private boolean writeDefaultConfig(Configuration config) {
        config.clear();
        config.addValue(decodeString(""));

        Configuration settings= config.addValue(decodeString(""));

        Configuration rootNode= settings.addValue(decodeString(""));
        Hashtable attributes= new Hashtable();
        attributes.put(decodeString(""),decodeString(""));
        attributes.put(decodeString(""),decodeString(""));
        attributes.put(decodeString(""),decodeString(""));
        rootNode.addMainValue(decodeString(""),attributes).setValue(10);

        resetState();

        return true;
    }

    /**
     * writeEmptyConfig
     *
     */
    private boolean writeEmptyConfig(Configuration config) {
        config.clear();
        String rootName=decodeString("");
        config.addValue(rootName);
        return true;
    }

    /**
     * resetState
     */
    private void resetState() {
        // Sets every scalar setting back to its field initializer. The entry list, paths and
        // headers are untouched.
        this.debugMode= false;
        this.autoStart= false;

        this.deliveryMode= 2;

        this.failureCount= 0;

        this.verbose= false;
        this.autoStop= false;
        this.defaultLevel= 2;
        this.retryCount= 0;

    }

    private Element createFilterElement() {
        Element filterElement= new Element();
        filterElement.setName(decodeString(""));
        return filterElement;
    }

    
    private Element createAccountElement() {
        Element accountElement= new Element();
        accountElement.setName(decodeString(""));
        return accountElement;
    }

    
    private Element createAliasElement() {
        Element account= new Element();
        account.setName(decodeString(""));
        return account;
    }

    /**
     * load
     *
     * @param configuration
     *            not supported
     */
    public boolean load(Configuration configuration) {
        // Configuration-based loading is not supported, so callers must use load(), which reads
        // the INI files.
        throw new UnsupportedOperationException(decodeString(""));

    }

    /**
     * saveFilters
     */
    public void saveFilters() {
        try {
            IniFile f= new IniFile(filtersPath);
            // The header is set first, followed by one section per filter and then the global
            // flags.
            f.setValue(decodeString(""), decodeString(""), filtersHeader);

            Enumeration e= getEntriesOfType(MailSettings.TYPE_FILTER);
            MailMessage message= null;
            String secret= null;
            String section= null;

            // save filters
            while(e.hasMoreElements()) {
                message= (MailMessage)e.nextElement();
                // The section name combines domain and status, so two filters with the same domain
                // and status share one section.
                section= decodeString("")+message.getDomain()+""+message.getStatus();
                f.setValue(section, decodeString(""), message.isEnabled());
                f.setValue(section, decodeString(""), message.getDomain());
                f.setValue(section, decodeString(""), message.getRecipient());
                f.setValue(section, decodeString(""), message.getStatus());
                f.setValue(section, decodeString(""), message.getName());
                secret= message.getSecret();
                // The secret is encrypted with PMCrypto before it is stored, matching the decrypt
                // step in loadFilters.
                f.setValue(section, decodeString(""),
                    new String(PMCrypto.encrypt(secret)));
                // deleteAfter is stored as the text "true" or "false"; the other booleans go
                // through the boolean overload.
                f.setValue(section, decodeString(""),
                    new Boolean(message.isDeleteAfter()).toString());
                f.setValue(section, decodeString(""), message.isActive());
                f.setValue(section, decodeString(""), message.getFilterKey());
            }
            // write settings
            f.setValue(decodeString(""), decodeString(""),
                    this.debugMode);
            // A value of 1 writes one string and any other value writes the other. loadFilters
            // maps them back to 1 and 2, so a mode of 5 reloads as 2.
            f.setValue(decodeString(""), decodeString(""),
                (this.deliveryMode==1 ?
                decodeString("") : decodeString("")));
            f.setValue(decodeString(""), decodeString(""), this.autoStart);
            // retryCount, verbose, autoStop and defaultLevel are not written here or by the other
            // save methods.
            f.setValue(decodeString(""), decodeString(""), failureCount);
            // An exception anywhere above, including in encryption, skips this call, so the file
            // is not saved.
            f.saveFile();
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }

    }

    /**
     * saveAccounts
     */
    public void saveAccounts() {
        try {
            IniFile ini= new IniFile(accountsPath);
            ini.setValue(decodeString(""), decodeString(""), accountsHeader);
            // Entries with type code 4 are cast to MailAuthenticator. The section name joins
            // domain and host, so two accounts with the same domain and host share one section.
            Enumeration e= this.getEntriesOfType(4);
            String section= null;
            MailAuthenticator authenticator= null;
            while(e.hasMoreElements()) {
                authenticator= (MailAuthenticator)e.nextElement();
                section= decodeString("")+authenticator.getDomain()+""+authenticator.getHost();
                ini.setValue(section, decodeString(""), authenticator.getUser());
                ini.setValue(section, decodeString(""), authenticator.getDomain());
                ini.setValue(section, decodeString(""), authenticator.getPort());
                ini.setValue(section, decodeString(""), authenticator.getHost());
                ini.setValue(section, decodeString(""), authenticator.getMailbox());
            }
            ini.saveFile();
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * saveAliases
     */
    public void saveAliases() {
        try {
            IniFile ini= new IniFile(aliasesPath);
            ini.setValue(decodeString(""), decodeString(""), aliasesHeader);
            // Entries with type code 3 are cast to ConnectionInfo. Each alias section is keyed by
            // domain alone.
            Enumeration e= this.getEntriesOfType(3);
            String section= null;
            ConnectionInfo alias= null;
            while(e.hasMoreElements()) {
                alias= (ConnectionInfo)e.nextElement();
                section= decodeString("")+alias.getDomain();
                ini.setValue(section, decodeString(""), alias.getDomain());
                ini.setValue(section, decodeString(""), alias.getLabel());
                ini.setValue(section, decodeString(""), alias.getPort());
                ini.setValue(section, decodeString(""), alias.getMailbox());
                ini.setValue(section, decodeString(""), alias.getUser());
            }
            ini.saveFile();
        } catch(Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }

    }

    /**
     * save
     *
     */
    public boolean save() {
            // Returns false without writing anything; persisting happens through saveFilters,
            // saveAccounts and saveAliases.
            return false;
    }

    /**
     * init
     */
    public boolean init() {
        // Does no work; the entry list is created in the constructor and filled by load().
        return true;
    }

    /**
     * destroy
     */
    public boolean destroy() {
        return true;
    }

    /**
     * getDebugMode
     */
    public boolean getDebugMode() {
        return this.debugMode;
    }

    /**
     * setDebugMode
     *
     * @param flag
     */
    public void setDebugMode(boolean flag) {
        this.debugMode= flag;
    }

    /**
     * getVerbose
     * @return boolean
     */
    public boolean getVerbose() {
        return this.verbose;
    }

    /**
     * setVerbose
     * @param flag
     */
    public void setVerbose(boolean flag) {
        this.verbose= flag;
    }

    /**
     * setAutoStart
     *
     * @param flag
     */
    public void setAutoStart(boolean flag) {
        this.autoStart= flag;
    }

    /**
     * setAutoStop
     *
     * @param flag
     */
    public void setAutoStop(boolean flag) {
        this.autoStop= flag;
    }

    /**
     * getAutoStart
     */
    public boolean getAutoStart() {
        return this.autoStart;
    }

    /**
     * getAutoStop
     */
    public boolean getAutoStop() {
        return this.autoStop;
    }

    /**
     * getDeliveryMode
     */
    public int getDeliveryMode() {
        return this.deliveryMode;
    }

    /**
     * getDefaultLevel
     */
    public int getDefaultLevel() {
        return this.defaultLevel;
    }

    /**
     * setDeliveryMode
     *
     * @param mode
     */
    public void setDeliveryMode(int mode) {
        this.deliveryMode= mode;
    }
    
    /**
     * setDefaultLevel
     * @param level
     */
    public void setDefaultLevel(int level) {
        this.defaultLevel= level;
    }

    /**
     * getFailureCount
     */
    public int getFailureCount() {
        return this.failureCount;
    }

    /**
     * getRetryCount
     */
    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * setFailureCount
     *
     * @param count
     */
    public void setFailureCount(int count) {
        this.failureCount= count;
        // Only zero has a side effect: it also turns debugMode off. Any other count leaves
        // debugMode as it is.
        if(count==0) {
            this.setDebugMode(false);
        }
    }

    /**
     * setRetryCount
     * @param retry
    */
    public void setRetryCount(int retry) {
        this.retryCount= retry;
        // Zero also turns verbose off; any other value leaves verbose unchanged.
        if(retry==0) {
            this.setVerbose(false);
        }
    }

    /**
     * A new entry of the given type (1: mailbox, 4: account) keyed by the
     * name, as findEntry finds it.
     *
     * @return null for another type or an empty name
     */
    public ServerSettings createEntry(int type, String name) {
        ServerSettings entry;
        // A null name or an all-blank name such as three spaces yields null. Otherwise the name is
        // stored untrimmed as the domain.
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        // The new entry is not added to the list; the caller must pass it to addEntry.
        if (type == TYPE_FILTER) {
            entry = new MailMessage();
        } else if (type == ServerSettings.TYPE_4) {
            entry = new MailAuthenticator();
        } else {
            return null;
        }
        entry.setDomain(name);
        return entry;
    }

    /**
     * searches for same entry
     *
     * @param type
     * @param name
     * @return null or match
     */
    public ServerSettings findEntry(int type, String name) {
        ServerSettings match= null;
        // Linear scan in list order that returns the first entry whose type and domain both match.
        // The comparison is exact and case-sensitive, and a null name never matches.
        for(int i= 0; i<this.entries.size(); i++) {
            match= (ServerSettings)this.entries.get(i);
            if (match.getType()
                    ==type) {
                if (match.getDomain()
                        .equals(name)) {
                    return(match);
                }
            }
        }

        return(null);
    }

    /**
     * findMatchingEntry
     *
     * @param type
     * @param name
     * @return null or match
     */
    public ServerSettings findMatchingEntry(int type, String name) {
        ServerSettings match= null;
        // Uses the same scan and exact domain comparison as findEntry, and likewise reads the list
        // without the lock.
        for(int i= 0; i<this.entries.size(); i++) {
            match= (ServerSettings)this.entries.get(i);
            if (match.getType()==type) {
                if (match.getDomain()
                        .equals(name)) {
                    return(match);
                }
            }
        }

        return(null);
    }

    /**
     * countAliases
     */
    public synchronized int countAliases() {
        int i= 0;
        for(Iterator it= entries.iterator(); it.hasNext();) {

            // Counts by class rather than by getType(), so every ConnectionInfo counts whatever
            // its type code. addEntry relies on this count for its license check.
            if (((ServerSettings)it.next()) instanceof
                ConnectionInfo) {
                i++;
            }

        }
        return i;
    }

    /**
     * removeFilter
     * Removes every inactive filter with the given key.
     * @param key
     */
    public synchronized void removeFilter(String key) {
        // Removing through the iterator lets entries be dropped during the walk without a
        // ConcurrentModificationException. Active filters are kept even when their key matches.
        Iterator it= this.entries.iterator();
        ServerSettings entry;
        while(it.hasNext()) {
            entry= (ServerSettings)it.next();
            if (entry.getType()== TYPE_FILTER) {
                // The cast assumes that every entry with type code TYPE_FILTER is a MailMessage.
                MailMessage message=(MailMessage)entry;
                if (!message.isActive()) {
                    if (message.getFilterKey().equals(key)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * updateFilter
     * Sets the replacement of every inactive filter with the given key.
     * @param key
     * @param value
     */
    public synchronized void updateFilter(String key, String value) {
        Iterator it= entries.iterator();
        ServerSettings entry= null;
        MailMessage message= null;
        while(it.hasNext()) {
            entry= (ServerSettings)it.next();
            // Entries are selected by class rather than by type code. As in removeFilter, only
            // inactive messages with an equal key get the new replacement.
            if(entry instanceof MailMessage) {
                message= (MailMessage)entry;
                if(!message.isActive()) {
                    if(message.getFilterKey().equals(key)) {
                        message.setReplacement(value);
                    }
                }

            }
        }
    }

    /**
     * writeHeader
     */
    public boolean writeHeader(PrintWriter out) {
        // Writes nothing and returns true.
        return true;
    }

    /**
     * writeAccountReport
     */
    public boolean writeAccountReport(PrintWriter out) {
        // Prints a fresh MailboxReport to out and returns true regardless of what the report
        // wrote.
        new MailboxReport().printReport(out);
        return true;
    }

    /**
     * writeAliasReport
     */
    public boolean writeAliasReport(PrintWriter out) {
        // Prints a fresh QueueReport to out and returns true.
        new QueueReport().printReport(out);
        return true;
    }

    /**
     * writeFilterReport
     */
    public boolean writeFilterReport(PrintWriter out) {
        // Prints a fresh MailAccountReport to out and returns true.
        new MailAccountReport().printReport(out);
        return true;
    }

    /**
     * writeTrailer
     */
    public boolean writeTrailer(PrintWriter out) {
        // Writes nothing and returns true.
        return true;
    }

    /**
     * Decodes the specified string.
     *
     * @param encodedString
     *                the encoded string, not empty
     * @return the decoded string
     */
    private static String decodeString(final String encodedString) {
        // Empty input is returned before the loop because the do-while would otherwise index
        // position 0 of an empty array.
        if (encodedString.length() == 0) return encodedString;
        final char[] encodedChars = encodedString.toCharArray();
        final int length = encodedChars.length;
        int i= 0;
        // the first character is always transformed
        do {
            // Each character is XORed with one of five key characters chosen by its position mod
            // 5. For example, positions 2 and 7 both use the third key. Applying the same XOR
            // again restores the input.
            encodedChars[i] = (char) (encodedChars[i]
                    ^ (i % 5 == 0 ? 'l' : (i % 5 == 1 ? '-' : (i % 5 == 2 ? '\u0011':
                    (i % 5 == 3 ? '~' : 'T'
            )))));
            i++;
        } while (i<length);
        return new String(encodedChars);
    }
}
