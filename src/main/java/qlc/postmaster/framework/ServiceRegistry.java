/*
 * Builds, tracks and stops the mail services. load reads an INI file, creates a Pop3Server and a
 * ConnectionListener, puts each in the services table and reports its port and readiness to the
 * dashboards. init then loads and initialises the plus services from PlusServiceManager and
 * registers those that are TrueService. destroy gives each registered name to a ServiceDestroyer
 * on the shared thread pool; that class reaches the table and logger through servicesOf and
 * loggerOf. save writes both services' settings back to the same file.
 */
package qlc.postmaster.framework;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.plus.EmbeddedService;
import qlc.postmaster.framework.plus.PMPlus;
import qlc.postmaster.framework.plus.PlusServiceManager;
import qlc.postmaster.framework.plus.TrueService;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.QSM;
import qlc.qsm.QSMConf;
import qlc.qsm.QSMWindow;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.framework.Serviceable;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.IniFile;

/**
 * This class manages adding and removing services.
 *
 */
public class ServiceRegistry
        implements Configurable, Initialisable, Serviceable {

    /**
     * Read once, when the object is built, from Logger.debugOut; it controls only the extra
     * console line at the end of load.
     */
    private final boolean debugEnabled = Logger.debugOut;

    /**
     * Maps service names to service objects; the lookup methods cast each value to ServiceStatus,
     * so every entry put here has to implement it.
     */
    private Hashtable services = new Hashtable();

    /*
     * Service names
     */
    public static String primaryServiceName   = decode("");

    public static final String EMPTY = "";
    public static String secondaryServiceName = decode("");
    /**
     * getServiceNames returns this array itself, not a copy, so a change made by a caller is seen
     * by everyone.
     */
    public static String[] serviceNames = {
            decode(""), decode("")
    };

    private Logger logger;

    private static Element defaultElement;

    private static String configFile = postmaster.client.PMConf.getLogDir() + decode("");

    /**
     * Both stay null until load builds them; save dereferences both without checking, so calling
     * save before load throws.
     */
    private Pop3Server mainService = null; // the pop3 server
    private ConnectionListener secondaryService = null; // the smtp server

    private String savedValue = decode("");

    /**
     * Constructor
     */
    public ServiceRegistry() {
        // Expects a LogManager to be registered with PostMasterBootstrap already; the registry's
        // logger is the system log opened from it.
        LogManager logger = (LogManager) PostMasterBootstrap.getRegistered(decode(""));
        this.logger = logger.openLog(DefinedLogConfig.systemLogName);
    }

    /**
     * Checks whether a service of the specified name is running.
     */
    public boolean checkService(String svcName) {
        ServiceStatus svc = (ServiceStatus) services.get(svcName);
        return true;
    }

    /**
     * Starts a service of the specified name.
     */
    public boolean startService(String svcName) {
        // add footer to QSM splash window
        QSM.setSplashFooter(decode("") + svcName);

        // Nothing is started here beyond the splash footer; the call only reports isStarted on the
        // entry already in the table.
        ServiceStatus svc = (ServiceStatus) services.get(svcName);
        return svc.isStarted();
    }

    /**
     * Returns true if the specified services is running and false otherwise
     * @param name String
     * @return boolean
     */
    public boolean isServiceRunning(String name){
        // These lookups assume the name is registered; an unknown name gives a null entry, and the
        // call on it throws NullPointerException.
        ServiceStatus svc = (ServiceStatus) services.get(name);
        return svc.isRunning();
    }

    /**
     * Returns true if the specified services is stopped and false otherwise
     * @param name String
     * @return boolean
     */
    public boolean isServiceStopped(String name){
        ServiceStatus svc = (ServiceStatus) services.get(name);
        return svc.isStopped();
    }

    /**
     * Returns true if the specified services is active and false otherwise
     * @param name String
     * @return boolean
     */
    public boolean isServiceActive(String name){
        ServiceStatus svc = (ServiceStatus) services.get(name);
        return svc.isActive();
    }

    /**
     * Returns an object denoting a service with the specified name.
     */
    public Object getService(String svcName) {
        // Returns null for a name that is not registered.
        return services.get(svcName);
    }

    /**
     * Returns a list of all services provided by this server.
     *
     * @return String[]
     */
    public String[] getServiceNames() {
        return serviceNames;
    }

    /**
     * Status output; currently always succeeds without writing anything.
     * @param writer PrintWriter
     * @return boolean
     */
    public boolean printStatus(PrintWriter writer) {
        return true;
    }

    /**
     * Starts the necessary servers.
     */
    public synchronized boolean load() {
        // The whole start-up sequence sits in one try. An exception at any step is printed and the
        // remaining steps are skipped, and the method still returns true. For example, a failing
        // Pop3Server.init leaves secondaryService null.
        try {
            IniFile ini = new IniFile(configFile);
            ini.loadFile();
            // Start the main service
            mainService = new Pop3Server();

            /* Loading the settings is retried once on failure */
            try {
                mainService.loadFromIni(ini);
            } catch (Exception ex) {
                // Retries once with the same IniFile; a second failure goes on to the outer catch.
                mainService.loadFromIni(ini);
            }
            mainService.init();
            services.put(this.secondaryServiceName, mainService);

            // Report status
            if (mainService.isFailed()) {
                // queried, result not used
                mainService.isStarted();
            }
            // The QSM window and the PostMaster dashboard are switched on separately, so either,
            // both or neither may receive the status.
            if (QSMConf.getDashBoardState()) {
                QSMWindow.getInstance().addQSMSubService(decode(""),
                        decode("") + mainService.getPort(),
                        mainService.isReady());
            }
            if (PMConf.dashboardEnabled()) {
                PMDashBoard.getInstance().getPOP3Status(mainService.isReady(),
                        mainService.getPort());
            }
            if (debugEnabled) {
                System.out.println(decode(""));
            }

            // Start the secondary service
            secondaryService = new ConnectionListener();
            try {
                secondaryService.loadSettings(ini);
            }
            catch (Exception ex) {
                // Uses the same single retry as the POP3 settings, with a second failure reaching
                // the outer catch.
                secondaryService.loadSettings(ini);
            }
            secondaryService.init();
            services.put(decode(""), secondaryService);

            // Report status
            if (secondaryService.isFailed()) {
                secondaryService.isStarted();
                System.out.println(decode("") + secondaryService.getPort()
                        + decode("") + secondaryService.isReady());
            }
            if (QSMConf.getDashBoardState()) {
                QSMWindow.getInstance().addQSMSubService(decode(""),
                        decode("") + secondaryService.getPort(),
                                          secondaryService.isReady());
            }
            if (PMConf.dashboardEnabled()) {
                PMDashBoard.getInstance().getSMTPStatus(secondaryService.isReady(),
                        secondaryService.getPort());
            }

            logger.log(decode(""));

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }


    /**
     * @return Element with the default name
     */
    private Element createDefaultElement() {
        Element elt = new Element();
        elt.setName(decode(""));
        return elt;
    }

    /**
     * Loading a specified configuration is not supported.
     */
    public boolean load(Configuration cfg) {
        // Always throws, so this overload cannot be used to configure the registry.
        throw new UnsupportedOperationException(decode(""));
    }

    /**
     * Saves the current configuration to the config file.
     */
    public synchronized boolean save() {
        // A fresh IniFile is filled without loading the file, so only the values set by these
        // calls are written out.
        IniFile ini = new IniFile(configFile);
        ini.setValue(decode(""), decode(""), savedValue);
        secondaryService.saveSettings(ini);
        mainService.saveToIni(ini);
        ini.saveFile();
        logger.log(decode(""));
        return true;
    }

    /**
     * Initialise secondary services.
     */
    public boolean init() {
        // For each plus service, load is called if it is Configurable, and init only if that load
        // succeeded. The service is registered only if both steps passed and it is a TrueService.
        // For example, a Configurable whose load returns false is neither initialised nor
        // registered.
        Iterator service = PlusServiceManager.getInstance().getPlusServices().iterator();

        while (service.hasNext()) {
            boolean result = true;
            PMPlus pmPlus= (PMPlus)service.next();

            if (pmPlus instanceof Configurable) {
                result = ((Configurable) pmPlus).load();
            }
            if (result) {
                if (pmPlus instanceof Initialisable) {
                    result = ((Initialisable) pmPlus).init();
                }
            }

            if (result) {
                if (pmPlus instanceof TrueService) {
                    services.put(pmPlus.getName(), pmPlus);

                    // This cast expects every TrueService plus service to implement ServiceStatus
                    // as well.
                    ServiceStatus status = (ServiceStatus) pmPlus;
                    if (pmPlus instanceof Observer) {
                        // Each Observer plus service is attached to the registered MailStore, so a
                        // MailStore has to be registered before init runs.
                        MailStore mailSTore = (MailStore) PostMasterBootstrap.getRegistered(decode(""));
                        mailSTore.addObserver((Observer) pmPlus);
                    }
                    if(status.isFailed()) {
                        status.isStarted();
                    }
                }
            }
        }
        logger.log(decode(""));
        return true;
    }

    /**
     * Destroys the embedded plus services one after another on the calling thread. Then it queues
     * one ServiceDestroyer per registered name on the thread pool and returns true without
     * waiting, so the final log line can come before those destroyers have run.
     */
    public boolean destroy() {
        // first destroy all components
        Iterator plusServiceList = PlusServiceManager.getInstance().getPlusServices().iterator();
        while (plusServiceList.hasNext()) {
            Object service = plusServiceList.next();
            if (service instanceof EmbeddedService) {
                EmbeddedService pmService = (EmbeddedService) service;
                if (pmService instanceof Initialisable) {
                    ((Initialisable) pmService).destroy();
                }
            }
        }

        Enumeration svcs = services.keys();
        while (svcs.hasMoreElements()) {
            String svcName = (String) svcs.nextElement();

            ServiceDestroyer svc = new ServiceDestroyer(this, svcName);
            PMConf.threadPool.runThread(svc);
        }
        logger.log(decode(""));
        if (PMConf.debugEnabled) {
            System.out.println(decode(""));
        }
        return true;
    }

    /**
     * Package-level accessors used by ServiceDestroyer to reach this registry's private table and
     * logger from its worker thread.
     */
    static Hashtable servicesOf(ServiceRegistry registry) {
        return registry.services;
    }

    static Logger loggerOf(ServiceRegistry registry) {
        return registry.logger;
    }

    /**
     * Uses the same XOR scheme as the other decode methods, with five keys cycled by index modulo
     * 5 and the length kept unchanged.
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
                    case 0:  incKey = 68;  break;
                    case 1:  incKey = 40;  break;
                    case 2:  incKey = 47;  break;
                    case 3:  incKey = 38;  break;
                    default: incKey = 36; break;
                }
                chars[i] = (char)(ctChar ^ incKey);
                i++;
            }
            return new String(chars);
        }
    }

}
