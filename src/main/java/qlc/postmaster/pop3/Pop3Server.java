/*
 * Runs a POP3 listener service: values read by loadFromIni set the enabled flag, port and timeout,
 * isStarted binds a ServerSocket and starts a daemon thread that executes run, and run accepts
 * clients, screens each against a network ACL and hands the accepted ones to a new Pop3Session.
 * isRunning stops the loop by clearing the shared volatile running flag and joining that thread,
 * and isStopped chains stop and start to restart. Start and stop both report the new state to the
 * dashboard window, the PM dashboard or MailProgressMonitor, and to the QSMConf service status
 * list. Status texts come from a language resource table loaded in the constructor and read
 * through getString.
 */
package qlc.postmaster.pop3;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.AclConfig;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.framework.Initialisable;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.framework.ServiceStatus;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.postmaster.net.SocketConnection;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.QSM;
import qlc.qsm.QSMConf;
import qlc.qsm.QSMWindow;
import qlc.qsm.config.Configuration;
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.IniFile;

/**
 * Pop3Server is the service provider class for the POP3 service.
 * A POP3 service provider defines a port to listen at and
 * creates a POP3 session for each accepted client connection.
 */
public class Pop3Server implements ServiceStatus, Configurable,Initialisable,Runnable  {

//  ~ Instance/static variables .............................................

  private PMDashBoard dashBoard;
  /**
   * Per-instance listening port, 110 until loadFromIni or setPort changes it; ServerSocket binds
   * to this value only when isStarted runs.
   */
  private int port = 110;
  private ServerSocket serverSocket = null;
  /**
   * Log opened once per instance from the registered LogManager at slot logSlot1; destroy closes
   * the same slot, so the logger must not be used after destroy.
   */
  private Logger logger = ((LogManager)PostMasterBootstrap.getRegistered(decodeString(""))).openLog(DefinedLogConfig.logSlot1);
  private  Thread thread = null;
  private SocketStatusWriter statusWriter = SocketStatusWriter.getInstance();
  /**
   * enabled, running and timeout are static, so every Pop3Server instance shares them; running is
   * volatile because isRunning writes it from another thread while run polls it.
   */
  private static boolean enabled = false;
  private static volatile boolean running = false;
  private static Configuration configuration;
  private static int timeout;
  private static String serviceId = PMConf.getLogDir() + decodeString("");
  /**
   * Language strings keyed by resource name; stays null if the constructor's lookup throws, and
   * getString then falls back to an empty string.
   */
  private Hashtable resources;

//  ~ Constructors ..........................................................

  /**
   * Default Constructor.
   */
  public Pop3Server() {
    // Any failure while loading the language table is swallowed, so construction always completes.
    try {
      
      LangResourceWrapper lang = null;
      if(!Logger.debugOut){
          lang = PMConf.langWrapper;
      }
      // When Logger.debugOut is set and mode is 0, a fresh wrapper is built from PMConf.langDict;
      // if mode is non-zero and lang is still null, the next call throws and resources stays null.
      if (ConnectionListener.mode == 0) {
          if (lang == null) {
            lang = new LangResourceWrapper(PMConf.langDict);
            }
        }
        this.resources = lang.getAllResourcesHash(decodeString(""));
        lang = null;

    } catch (Exception exc) {
      if (PMConf.debugEnabled) {
        exc.printStackTrace();
      }
    }
    // The dashboard instance is fetched only when the QSM dashboard is on; isStarted and isRunning
    // fetch it again if it is null here.
    if(QSMConf.getDashBoardState()) {
         dashBoard = PMDashBoard.getInstance();
     }
  }

//  ~ Methods ...............................................................

  /**
   * Start the POP3 service.
   *
   * @return true if the service is enabled and the ServerSocket could successfully be instantiated
   */
  public boolean isStarted() {
      // Starts only when enabled is true; a disabled service returns false without touching the
      // socket or thread.
      if (!(!enabled)) { 
      // A non-null thread means a listener is already running, so a second start is refused rather
      // than binding the port twice.
      if (thread != null) {
        return false;
      }

      try {
        serverSocket = new ServerSocket(port);
        // The 1500 ms accept timeout makes accept return regularly so run can notice running
        // turning false; a stop therefore waits up to about 1.5 seconds.
        serverSocket.setSoTimeout(1500);
      } catch (IOException exc) {

        // Bind failure (port in use or not permitted) is logged at level 4, published as status
        // with the port number, and reported as false; no thread is created.
        boolean debug = PMConf.debugEnabled;

        if (debug) {
          System.out.println(decodeString("") + port);
        }

        logger.log(4,decodeString("") + port);

        setStatus(getString(decodeString("")) + " " + port);

        return false;
      }

      boolean debug = PMConf.debugEnabled;

      if (debug) {

        System.out.println(decodeString(""));
      }

     // Daemon thread, so an active listener does not keep the JVM alive on shutdown.
     thread = new Thread(this, decodeString(""));
     thread.setDaemon(true);
      

      // running is set before start so the new thread's while loop sees true on its first check.
      running = true;
      thread.start();
        try{
            // Reporting failures below are only printed; the service is already running and
            // isStarted still returns true.
            boolean val = QSMConf.getDashBoardState();
            if(val){
                QSMWindow.getInstance().addQSMSubService(decodeString(""), decodeString("")+getPort(),running);
            }

            QSMConf.AddServiceStatus(decodeString(""), decodeString("")+port+decodeString(""));
            if(PMConf.dashboardEnabled()){
                if(this.dashBoard != null){
                    this.dashBoard.getPOP3Status(running,getPort());
                }
                else {
                    this.dashBoard = PMDashBoard.getInstance();
                    this.dashBoard.getPOP3Status(running,getPort());
                }
                // The cached dashboard reference is dropped after each report, so the next start
                // or stop fetches the instance again.
                this.dashBoard = null;
            }
            else {

                // Without a dashboard the running state and port go to the static
                // MailProgressMonitor fields.
                MailProgressMonitor.smtpStatusVisible = running;
                MailProgressMonitor.smtpStatusValue = getPort();
            }
        } catch(Exception exc){
            System.out.println(decodeString("") + exc);
        }

      return true;
      }

      return false;
  }

  /**
   * Accepts client connections while the service is running and hands
   * each connection that the network ACL does not reject to a new
   * {@link Pop3Session}.
   */
  public void run() {

    // Status, splash footer and a level 6 log entry all announce the listening port before the
    // loop begins.
    setStatus(getString(decodeString("")) + decodeString("") + port + "");

    QSM.setSplashFooter(getString(decodeString("")) +
                              decodeString("") + port + "");

    logger.log(6,PMConf.logPrefix +
                          decodeString("") + port + "");

    // Each pass accepts at most one client; the loop ends only after running has been cleared.
    while (running) {

      SocketConnection session = null;

      try {
        Socket client;
        try {
          // SocketTimeoutException from the 1500 ms timeout is an IOException, so idle periods
          // land here and the loop rechecks running.
          client = serverSocket.accept();
        } catch (IOException exc) {
          // accept timed out; check the running flag again
          continue;
        }

        AclConfig.getInstance().getHostAcl();

        session = new SocketConnection(client);

        // The ACL is chosen by mode: verbose uses the relay ACL, otherwise auto-start uses the
        // host ACL, and with neither set netacl stays null and every client is accepted.
        NetworkACL netacl = null;
        boolean verbose = AclConfig.getInstance().isVerbose();
        if (verbose) {
            netacl = AclConfig.getInstance().getRelayAcl();
        }
        else{
            if(AclConfig.getInstance().isAutoStart()){
                netacl = AclConfig.getInstance().getHostAcl();
            }
        } 
        boolean result = false;
        if (netacl != null) {
            result = !netacl.check(session.getRemote());
        }
        // result is true when the ACL check fails, meaning the client is refused: one line is
        // sent, the refusal is logged and published, and the socket is closed.
        if (result) {
            session.println(decodeString(""));

            logger.log(6,
                    decodeString("") +
        session.getRemote().getHostAddress());

            setStatus(getString(decodeString("")) + " " +
                      session.getRemote().getHostAddress());

            // A close failure on a refused client is ignored; the loop continues with the next
            // accept either way.
            try {
                session.closeSocket();
            } catch (IOException exc) {
            }
            continue;
        }
        logger.log(6,
                               decodeString("") +
                               session.getRemote().getHostAddress());

        // The session object takes over the connection; the listener keeps no reference to it and
        // returns to accept.
        new Pop3Session(session);
      } catch (IOException exc) {
        // Other I/O errors on a connection are logged and the loop continues to the next accept.
        logger.log(decodeString(""));
        if (PMConf.debugEnabled) {
          exc.printStackTrace();
          continue;
        }
      }
    }

    // Closing the ServerSocket frees the port so a later isStarted can bind it again.
    try {
      serverSocket.close();
    } catch (IOException exc) {
      logger.log(decodeString("") + port);
    }

    running = false;

    // Clearing thread lets isStarted accept a new start after this loop has ended.
    thread = null;

    logger.log(6,decodeString(""));

    if (ConnectionListener.mode == 0) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString(""));
      }

      setStatus(getString(decodeString("")));

      System.out.println(PMConf.logPrefix +
                         decodeString(""));
    }
    // When PMConf.checked is set, each listener shutdown advances ConnectionListener.mode by one.
    if(PMConf.checked){
        ConnectionListener.mode++;
    }
  }

  /**
   * Stops the POP3 service.
   * @return always true
   */
  public boolean isRunning() {

      // Clearing the flag makes run leave its loop at the next accept timeout; join then blocks
      // until run has closed the socket.
      running = false;

      if (thread != null) {
          try {
              thread.join();
          } catch(InterruptedException exc) {}
          thread = null;
      }
      // Reports the stopped state through the same channels that isStarted used; failures are only
      // printed.
      try{
            boolean val = QSMConf.getDashBoardState();
            if(val){
                QSMWindow.getInstance().addQSMSubService(decodeString(""), decodeString("")+getPort(),running);
            }
             if(PMConf.dashboardEnabled()){
                if (this.dashBoard != null) {
                    this.dashBoard.getPOP3Status(running, port);
                } else {
                    this.dashBoard = PMDashBoard.getInstance();
                    this.dashBoard.getPOP3Status(running, getPort());
                }
                this.dashBoard = null;
            } else {
                MailProgressMonitor.smtpStatusVisible = running;
                MailProgressMonitor.smtpStatusValue = getPort();
            }
      } catch(Exception exc){
            System.out.println(decodeString("") + exc);
      }

    // The service status entry is updated even if the dashboard reporting above threw.
    QSMConf.AddServiceStatus(decodeString(""),decodeString("")+port+decodeString(""));

    return true;
  }

  /**
   * Restarts the POP3 service.
   * @return true if the service could be stopped and started again
   */
  public boolean isStopped() {

      // isRunning always returns true, so isStarted always runs and its result decides the
      // outcome, for example false if the port cannot be bound again.
      boolean result = isRunning();
     
      if(result)
      result= isStarted();

      return result;
  }

  public boolean isActive() {
    return true;
  }

  public boolean printStatus(PrintWriter out) {
    return true;
  }

  /**
   * Loading from a Configuration object is not supported.
   *
   * @param config configuration Information
   * @throws UnsupportedOperationException always
   */
  public boolean load(Configuration config) {
    // Callers must use loadFromIni; this overload always throws.
    throw new UnsupportedOperationException(decodeString(""));
  }

  /**
   * Loading from a default file is not supported.
   * 
   * @return always false
   */
  public boolean load() {
    return false;
  }

  /**
   * Load Configuration from text file.
   *
   * @param ini internal IniFile representation
   * @return always true; defaults are applied if the values cannot be read
   */
  public boolean loadFromIni(IniFile ini) {

    // Values are read in order enabled, port, timeout, each echoed when debugging.
    boolean result = true;

    try {
      configuration = configuration;
      enabled = ini.getValueAsBoolean(decodeString(""), decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + enabled);
      }
      port = ini.getValueAsInt(decodeString(""), decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + port);
      }

      timeout = ini.getValueAsInt(decodeString(""), decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + timeout);
      }

      logger.log(decodeString(""));
    } catch (Exception exc) {
      // Any read error resets all three values, including ones already read; for example enabled
      // read as false followed by a bad port leaves enabled true, port 110, timeout 10.
      enabled = true;
      port = 110;
      timeout = 10;
      result = true;
    }

    return result;
  }

  /**
   * Clears the given configuration, writes the default entries, then resets the in-memory values
   * to match.
   */
  private boolean writeDefaults(Configuration config) {

    config.clear();
    config.setAttribute(decodeString(""), true);
    config.addValue(decodeString(""), decodeString(""));
    config.addValue(decodeString(""), 110);
    config.addValue(decodeString(""), 10);
    
    resetDefaults();

    return true;
  }

  private void resetDefaults() {

    enabled = true;
    port = 110;
    timeout = 10;
     
    // Besides enabled, port and timeout, defaults also turn verbose ACL mode off and set the relay
    // ACL to GRANT.
    AclConfig.getInstance().setVerbose(false);
    AclConfig.getInstance().getRelayAcl().setMode(NetworkACL.GRANT);
  }

  /**
   * Saves the configuration through the service registry.
   *
   * @return boolean
   */
  public boolean save() {
      // Saving is delegated to the registered ServiceRegistry, which returns the overall result.
      ServiceRegistry registry = (ServiceRegistry)PostMasterBootstrap.getRegistered(decodeString(""));

      return registry.save();
  }

  /**
   * Save Configuration to file
   * 
   * @param ini IniFile
   */
  public boolean saveToIni(IniFile ini) {
    try {
      // Each value is written under its key; a failure is only traced in debug mode and the method
      // still returns true.
      ini.setValue(decodeString(""), decodeString(""), enabled);
      ini.setValue(decodeString(""), decodeString(""), decodeString(""));
      ini.setValue(decodeString(""), decodeString(""), port);
      ini.setValue(decodeString(""), decodeString(""), timeout);
    } catch (Exception exc) {

      if (PMConf.debugEnabled) {
        exc.printStackTrace();
      }
    }

    return true;
  }

  public boolean init() {

    return true;
  }

  public boolean destroy() {
    // Stops the listener first so the log is not closed while run may still write to it.
    isRunning();

    ((LogManager)PostMasterBootstrap.getRegistered(decodeString(""))).closeLog(DefinedLogConfig.logSlot1);

    return true;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * @return port this service object listens on
   */
  public int getPort() {
    return port;
  }

  /**
   * Returns the enabled flag that loadFromIni or setActive last set.
   */
  public boolean isFailed() {
    return enabled;
  }

  public void setActive(boolean active) {
    this.enabled = active;
  }

  /**
   * Reflects the shared running flag, which is true from isStarted until run finishes or isRunning
   * clears it.
   */
  public boolean isReady() {
    return this.running;
  }

  /**
   * Looks up a language-specific string.
   *
   * @param key to look for
   *
   * @return String
   */
  public String getString(String key) {
    // A missing key or null table yields an empty string, so callers can concatenate the result
    // without null checks.
    String result = "";

    try {
      result = (String) resources.get(key);
    } catch (Exception exc) {
      if (ConnectionListener.mode == 0) {
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
            System.out.println(decodeString("") + key);
            System.out.println(decodeString(""));
        }
      } else {
          System.out.println(decodeString(""));
      }
    }

    if (result == null) return "";
    return result.trim();
  }

  /**
   * Status text is published through the shared StringValueHolder singleton, so the last writer
   * wins.
   */
  private static void setStatus(String status) {
      StringValueHolder.getInstance().setValue(status);
  }


    /**
     * Reverses the XOR encoding of string literals.
     */
    private static String decodeString(String szString) {
        // Empty input is returned unchanged, which also keeps the do-while from reading index 0 of
        // an empty array.
        if (szString.length() == 0) return szString;
        String szResult;
        char carrayTmp[] = szString.toCharArray();
        int iLen = carrayTmp.length;
        int i = 0;
        do
        {
            // Each char is XORed with one of five values chosen by its position modulo 5; for
            // example index 7 uses case 2, and applying the same pass twice restores the input.
            int ind = i % 5;
            int iMod = 0;
            switch(ind)
            {
            case 0:
                iMod = 6;
                break;

            case 1:
                iMod = 4;
                break;

            case 2:
                iMod = 27;
                break;

            case 3:
                iMod = 1;
                break;

            default:
                iMod = 25;
                break;
            }
            carrayTmp[i] = (char)(carrayTmp[i] ^ iMod);
            i++;
        }
        while(i < iLen);
        szResult = new String(carrayTmp);
        return szResult;
    }

}
