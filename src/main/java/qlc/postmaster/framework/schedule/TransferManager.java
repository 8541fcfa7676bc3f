/*
 * Keeps two string-keyed tables and an AlarmScheduler for transfers and their specifications. The
 * transfers table holds the MailTransfer under a fixed key plus KeyedAlarmEntry objects from
 * addTransfer, and entries holds TransferSpec objects by name. A transfer is written to or removed
 * from the table only after the scheduler call succeeds, so the table follows the scheduler.
 * load() loads the MailTransfer, reports status through PMConf and then starts the same workers
 * StartupThread starts. The status methods chain: isActive calls isRunning to stop, then load,
 * then isStarted, which registers the MailTransfer and sets the shared running flag only when the
 * active flag is set.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.PastDateException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.framework.Initialisable;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.ServiceStatus;
import qlc.postmaster.mail.delivery.MailSpooler;
import qlc.postmaster.mail.delivery.MailInitializer;
import qlc.postmaster.mail.delivery.SpoolProcessor;
import qlc.qsm.QSMConf;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;

public class TransferManager implements ServiceStatus, Configurable, Initialisable {
    
    public final static String emptyA = "";
    public final static String emptyB = "";
    public final static String emptyC = "";
    public final static String emptyD = "";
    public final static String emptyE = "";
    public final static String emptyF = "";
    /**
     * Values are mixed: the MailTransfer from the constructor and KeyedAlarmEntry objects from
     * addTransfer, so callers of getTransfer must know which key they ask for.
     */
    public Hashtable transfers;
    private AlarmScheduler store;
    private boolean active;
    private String name;
    Element configElement;
    public MailTransfer mailTransfer;
    /**
     * TransferSpec objects by name; this table is never touched by the alarm methods.
     */
    private Hashtable entries;
    /**
     * Static and volatile, so every instance shares one flag and isReady sees writes made on other
     * threads.
     */
    private static volatile boolean running = false;
    public static boolean debugMode = false;

    public TransferManager() {
        // Any exception here is printed and swallowed, so if an earlier step throws, the later
        // fields stay null and the object is only partly built.
        try {
            this.transfers = new Hashtable();
            this.store = new AlarmScheduler();
            this.entries = new Hashtable();
            this.mailTransfer = new MailTransfer(this);
            this.transfers.put(decodeString(emptyA), mailTransfer);
        } catch (Exception e) {
            e.printStackTrace();
            if (debugMode) {
            }
        }
    }

    public AlarmScheduler getStore() {
        return this.store;
    }

    public Object getTransfer(String id) {
        return this.transfers.get(id);
    }

    @Override
    public void setActive(boolean toSet) {
        this.active = toSet;
    }

    @Override
    public boolean isFailed() {
        return this.active;
    }

    @Override
    public boolean isStarted() {
        if (!this.isFailed()) {
            return true;
        }
        // Registers the MailTransfer with its own registry under a fixed key before marking the
        // manager as running.
        this.mailTransfer.getRegistry().register(decodeString(emptyB), this.mailTransfer);
        this.running = true;
        return true;
    }

    @Override
    public boolean isRunning() {
        // Stops the MailTransfer and clears the shared running flag; true is returned in every
        // case.
        this.mailTransfer.stop();
        this.running = false;
        return true;
    }

    @Override
    public boolean isStopped() {
        // A stop followed by a start, where the start registers again only when the active flag is
        // set.
        this.isRunning();
        this.isStarted();
        return true;
    }

    @Override
    public boolean isActive() {
        // The result of load is not checked here: true is returned even when loading fails.
        this.isRunning();
        this.load();
        this.isStarted();
        return true;
    }

    @Override
    public boolean load(Configuration com) {
        // Loading from a Configuration object is not supported; callers must use the no-argument
        // load.
        throw new UnsupportedOperationException(decodeString(emptyC));
    }

    private Element createElement() {
        Element thisElement;
        thisElement = new Element();
        thisElement.setName(decodeString(emptyD));
        return thisElement;
    }

    public boolean writeReport(PrintWriter out) {
        return true;
    }

    public boolean load() {
        // If the MailTransfer fails to load, the method returns false before the second status
        // call and before any worker thread is started.
        PMConf.notifyStatus(decodeString(emptyE), true);
        if (!this.mailTransfer.load()) {
            return false;
        }
        
        PMConf.notifyStatus(decodeString(emptyF), false);
        MailInitializer init = new MailInitializer();
        
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(emptyC));
        }
        
        SpoolProcessor qproc = new SpoolProcessor();
        qproc.start();
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(emptyD));
        }
        
        if (!QSMConf.isPMOnlyMode()) {
            MailSpooler mspool = new MailSpooler();
            mspool.start();
        }
        
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(emptyE));
        }
        
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(emptyC));
        }
        
        return true;
    }

    @Override
    public synchronized boolean save() {
        return true;
    }

    @Override
    public boolean init() {
        this.mailTransfer.init();
        return true;
    }

    @Override
    public boolean destroy() {
        // Shutting down reuses isRunning, which stops the MailTransfer and clears the running
        // flag.
        this.isRunning();
        return true;
    }

    public Vector listTransfers() {
        Vector list;
        // Returns null rather than an empty Vector while the active flag is false, so callers must
        // check for null.
        if (!this.active) {
            return null;
        }
        list = new Vector();
        Enumeration xi = this.transfers.elements();
        synchronized (xi) {
            // in debugMode the first element is taken without checking for more
            boolean skipCheck = debugMode;
            while (skipCheck || xi.hasMoreElements()) {
                skipCheck = false;
                list.add(xi.nextElement());
            }
        }
        
        return list;
    }

    public List findTransfers(String collection) {
        List alarms;
        
        alarms = this.store.getAlarms(collection);
        
        // A null from the scheduler becomes an empty list, so callers can always iterate the
        // result.
        if (alarms != null) {
            return alarms;
        } else {
            return new ArrayList();
        }
    }

    public boolean addTransfer(KeyedAlarmEntry entry) throws PastDateException {
        boolean result;
        result = true;
        // Any exception from scheduleAlarm is caught and turned into a false result.
        try {
            this.store.scheduleAlarm(entry);
            
        } catch (Exception e) {
            result = false;
        }
        
        // In debugMode the alarm is scheduled but not recorded, so removeTransfer cannot later
        // find it by key.
        if (debugMode) {
        } else {
            if (result) {
                // The key is the trimmed value, matching the trim in removeTransfer; a value of "
                // job1 " is stored under "job1".
                this.transfers.put(entry.getValue().trim(), entry);
            }
        }
        
        return result;
    }

    public boolean removeTransfer(String key) {
        KeyedAlarmEntry entry;
        boolean toRet;
        // A null key throws NullPointerException here.
        key = key.trim();
        toRet = true;
        
        if (!this.transfers.containsKey(key.trim())) {
            toRet = false;
        }
        
        if (toRet) {
            entry = (KeyedAlarmEntry) this.transfers.get(key);
            
            // The table entry is removed only if the scheduler confirms the cancel; otherwise it
            // stays so both stay in step.
            toRet = this.store.cancelAlarm(entry);
            
            if (toRet) {
                this.transfers.remove(key);
            } 
        } 
        return toRet;
    }

    public boolean removeAllTransfers(String collection) {
        Vector remove;
        // Works on a copy, so the loop's indices stay fixed while alarms are cancelled.
        remove = new Vector(this.findTransfers(collection));
        
        int index = 0;
        // in debugMode the first entry is taken without a bounds check
        boolean skipCheck = debugMode;
        while (skipCheck || index < remove.size()) {
            skipCheck = false;
            // Elements are cast to String; a ClassCastException here is outside the try and leaves
            // the method.
            String key = ((String) remove.get(index)).trim();
            try {
                // A false result, such as for a key missing from the table, does not stop the
                // loop; only an exception makes the method return false.
                this.removeTransfer(key);
                index++;
                
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public void putEntry(String entryName, TransferSpec spec) {
        this.entries.put(entryName, spec);
    }

    public TransferSpec getEntry(String entryName) {
        return (TransferSpec) this.entries.get(entryName);
    }

    public boolean removeEntry(String entryName) {
        // Returns false for an unknown name and true once the entry is removed.
        if (!this.entries.containsKey(entryName)) {
            return false;
        }
        this.entries.remove(entryName);
        return true;
    }

    public Enumeration entryKeys() {
        return this.entries.keys();
    }

    public boolean isReady() {
        // Reports the static flag, so it reflects the last start or stop made through any
        // instance.
        return running;
    }

    private static String decodeString(String str) // Decodes an XOR-masked string constant.
    {
        char[] chars = str.toCharArray();
        for (int i = 0, l = chars.length; i < l; i++) {
            chars[i] ^= (i % 5) == 0 ? 121 : (i % 5) == 1 ? 23 : (i % 5) == 2 ? 67 : (i % 5) == 3 ? 115 : (i % 5) == 4 ? 98 : 0;
        }
        return new String(chars);
   }
}
