/*
 * Imports configuration files, mail folders and message files found under baseDir into the mail
 * server's registered services and stores, and shows progress in a small AWT window. main builds
 * the window and a modal dialog whose buttons are handled by listener classes. runConversion
 * starts PostMasterBootstrap, fetches the services it registered, and calls each load method; each
 * load method opens one file and hands it to an apply or import method that copies values into
 * those services. After every service is saved, messages are imported per account and the
 * collected log is written to a file. All state is static and shared by every step, so the steps
 * depend on runConversion's call order.
 */
package postmaster.convert;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.postmaster.store.AccessListConfig;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.Sanitizer;
import qlc.postmaster.util.pool.ThreadPool;
import qlc.qsm.license.LicenseException;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.Repeat;
import qlc.qsm.util.Times;
import qlc.qsm.util.Utils;

/**
 * Every member is static, so the class acts as one shared conversion session. The package-private
 * accessors near the end give other classes in this package access to its window parts and state.
 */
public class INIConverter
{
  /**
   * Platform path separator from File.separator. It is placed between every path segment that the
   * loaders and copiers join.
   */
  private static String fileSeparator;
  private static String baseDir;
  /**
   * Each config store stays null until its loader builds it: settingsConfig by loadSettingsFile,
   * mailboxConfig by loadMailboxFile, relayConfig by loadRelayFile, accountConfig by loadRuleFile,
   * domainConfig by loadAccountFile, accountListConfig by loadScheduleFile and ruleConfig by
   * loadDomainFile.
   */
  private static KeyValueStore settingsConfig;
  private static IniFile3 mailboxConfig;
  private static IniStore relayConfig;
  private static IniFile2 accountConfig;
  private static SettingsFile domainConfig;
  private static ConfigStore scheduleConfig;
  private static ConfigFile accountListConfig;
  private static ConfigFile2 ruleConfig;
  /**
   * Taken from mainFrame in main and read again by onFrameResized for the screen size.
   */
  private static Toolkit toolkit;
  /**
   * Shared failure flag. With mode at 0, every assignment after class loading sets it to true, so
   * once any step records a problem it stays true for the rest of the run.
   */
  private static boolean hadErrors;
  /**
   * Collects the error messages of every step, each ended by errorSuffix. runConversion writes it
   * to the log file at the end.
   */
  private static StringBuffer logBuffer;
  /**
   * The scheduler of the transfer that runConversion looks up. It is set before any loader runs,
   * because applyScheduleSettings writes its startup flag and slots into it.
   */
  private static AlarmScheduler2 mailboxSettings;
  /**
   * These services are filled from the PostMasterBootstrap registry in runConversion. The apply
   * methods use them directly, so none of those methods may run before that lookup.
   */
  private static MailSettings mailStore;
  private static MailStore accountStore;
  private static PostmasterSettings settingsStore;
  private static MailTransfer mailTransfer;
  private static ServiceRegistry serviceRegistry;
  private static LogManager logManager;
  private static final String emptyText = "";
  private static final String mailDirPath;
  private static final String relayDirPath;
  private static final String blankText = "";
  private static final String blankTextAlt = "";
  /**
   * Window parts are built only in main's GUI branch. appendLog and logLine write to logArea, so
   * every logging step needs that branch to have run first.
   */
  private static Frame mainFrame;
  private static Dialog mainDialog;
  private static TextArea logArea;
  private static TextField inputField;
  private static Label messageLabel;
  /**
   * Value of a system property read in main. logLine, and every message added to logBuffer, uses
   * it as the line ending.
   */
  private static String errorSuffix;
  /**
   * Set to true when main builds the window.
   */
  static public boolean guiMode ;
  /**
   * No code in this file assigns mode, so it keeps its default of 0 unless another class sets it.
   * Most steps test it before branching, and the comments below describe the path taken at 0.
   */
  public static int mode;
  private static FileDialog fileDialog;
  private static Dialog popupDialog;
  private static Button retryButton;
  
  /**
   * Access levels passed to setAccessLevel in applySettings. logLevel starts at LEVEL_LOW and
   * changes only through setMode.
   */
  private static final int LEVEL_LOW = 1;
  private static final int LEVEL_HIGH = 2;
  private static int logLevel = LEVEL_LOW;
  
  /**
   * Builds baseDir from three path segments, and the two mail subdirectory paths from two segments
   * each, all joined with fileSeparator. Every loader and copier resolves its source beneath
   * baseDir, which setBaseDir can replace later. The service and config fields start null and are
   * filled in by runConversion and the loaders.
   */
  static 
  {
      fileSeparator = File.separator;
      baseDir = decrypt("") + fileSeparator + decrypt("") + fileSeparator + decrypt(""); 
      settingsConfig = null;
      mailboxConfig = null;
      relayConfig = null;
      accountConfig = null;
      domainConfig = null;
      scheduleConfig = null;
      accountListConfig = null;
      ruleConfig = null;
      hadErrors = false;
      logBuffer = new StringBuffer();
      mailboxSettings = null;
      mailStore = null;
      accountStore = null;
      settingsStore = null;
      mailTransfer = null;
      serviceRegistry = null;
      logManager = null;
      
      mailDirPath = decrypt("") + fileSeparator + decrypt("");
      relayDirPath = decrypt("") + fileSeparator + decrypt("");
  }

  /**
   * Entry point that only sets up the user interface. The conversion itself runs from
   * runConversion, which this method does not call. Without a GUI, or when mode is not 0, the
   * process ends through System.exit.
   */
  public static void main(String[] args)
  {
    boolean guiAvailable = PMConf.isGuiAvailable();
    
    // Only the mode 0 path with a GUI builds the window. Without a GUI it falls through to the
    // headless exit below.
    if (mode == 0)
    {
      if (guiAvailable)
      {
        guiMode = true;
        errorSuffix = System.getProperties().getProperty(decrypt(""));
        mainFrame = new Frame();
        // The frame uses a null layout, so every component is placed by the absolute bounds given
        // below. The frame is 455 by 386 pixels.
        mainFrame.setSize(new Dimension(455, 386));
        mainFrame.setBackground(new Color(204, 204, 204));
        mainFrame.setLayout(null);
        mainFrame.setTitle(PMConf.productName + decrypt(""));
        toolkit = mainFrame.getToolkit();
        Image i = toolkit
            .getImage(decrypt("") + fileSeparator + decrypt("") + fileSeparator
                + decrypt("")+fileSeparator+decrypt(""));
        mainFrame.setIconImage(i);
        toolkit = mainFrame.getToolkit();
        double screenWidth = toolkit.getScreenSize().getWidth();
        double screenHeight = toolkit.getScreenSize().getHeight();
        // Centres the frame on the screen. On a 1920 by 1080 screen, x = 960 - 455/2 = 960 - 227 =
        // 733 and y = 540 - 386/2 = 540 - 193 = 347.
        int x = (int) (screenWidth / 2.0) - (mainFrame.getSize().width / 2);
        int y = (int) (screenHeight / 2.0) - (mainFrame.getSize().height / 2);
        mainFrame.move(x, y);
        mainFrame.addComponentListener(new ResizeAdapter());
        fileDialog = new FileDialog(mainFrame);
        fileDialog.setFilenameFilter(new FileOnlyFilter());
        // The true argument makes this dialog modal, which decides when the rest of main runs.
        mainDialog = new Dialog(mainFrame, PMConf.productName + decrypt(""), true);
        mainDialog.addWindowListener(new DialogCloseAdapter());
        mainDialog.setSize(new Dimension(380, 200));
        mainDialog.setLayout(null);
        mainDialog.setLocation(260, 200);
        // The log area is added to the frame only after the modal dialog returns. Its focus
        // listener keeps keyboard focus away from it.
        logArea = new TextArea(emptyText);
        logArea.setBackground(new Color(255, 255, 209));
        logArea.setFont(new Font(decrypt(""), Font.PLAIN, 10));
        logArea.setBounds(new Rectangle(10, 30, 435, 315));
        logArea.setText(emptyText);
        logArea.addFocusListener(new FocusHandler());
        inputField = new TextField(emptyText, 40);
        inputField.setBounds(new Rectangle(8, 83, 278, 27));
        messageLabel = new Label(decrypt("") + PMConf.productName + decrypt(""));
        messageLabel.setFont(new Font(decrypt(""), Font.BOLD, 12));
        messageLabel.setForeground(Color.black);
        messageLabel.setBackground(SystemColor.control);
        messageLabel.setBounds(new Rectangle(6, 35, 369, 36));
        messageLabel.setAlignment(Label.CENTER);
        messageLabel.setText(emptyText + decrypt("") + 
            PMConf.productName + decrypt(""));
        mainDialog.add(messageLabel, null);
        mainDialog.add(inputField, null);
        // The dialog's three buttons use absolute bounds. button5 sits next to the input field,
        // while button3 and button4 share the bottom row at y 142.
        Button button3 = new Button(decrypt(""));
        button3.setFont(new Font(decrypt(""), Font.BOLD, 13));
        button3.setBounds(new Rectangle(100, 142, 84, 27));
        button3.setLabel(decrypt(""));
        Button button5 = new Button(decrypt(""));
        button5.setFont(new Font(decrypt(""), Font.BOLD, 13));
        button5.setBounds(new Rectangle(286, 82, 88, 28));
        button5.setLabel(decrypt(""));
        Button button4 = new Button(decrypt(""));
        button4.setFont(new Font(decrypt(""), Font.BOLD, 13));
        button4.setBounds(new Rectangle(199, 142, 84, 27));
        button4.setLabel(decrypt(""));
        button4.addActionListener(new ExitErrorListener());
        button5.addActionListener(new BrowseListener());
        retryButton = new Button(decrypt(""));
        button3.addActionListener(new RenameListener());
        mainDialog.add(button5,null);
        mainDialog.add(button3, null);
        mainDialog.add(button4, null);
        // Because mainDialog is modal, show blocks here until the dialog is hidden. The log area,
        // the retry button and the exit button below are therefore added only after the user
        // leaves the dialog.
        mainDialog.show();
        mainFrame.add(logArea, null);
        // The retry button starts disabled and has no bounds set. Other classes reach it through
        // getRetryButton.
        retryButton.setEnabled(false);
        retryButton.addActionListener(new LaunchListener());
        mainDialog.add(retryButton);
        Button button1 = new Button(decrypt(""));
        button1.setFont(new Font(decrypt(""), Font.BOLD, 12));
        button1.setBounds(new Rectangle(165, 356, 97, 21));
        button1.addActionListener(new ExitListener());
        mainFrame.add(button1);
        mainFrame.setVisible(true);
        // Returns while the frame stays open. The AWT event thread keeps the process alive, and
        // the button listeners take over from here.
        if (mode == 0) return;
      }
      // Headless path: the local flag now holds the debug setting. With mode 0, the product name
      // is printed only when debug is on, and the process then exits with status 1.
      guiAvailable = PMConf.debugEnabled;
      if (mode != 0) System.exit(guiAvailable ? 1 : 0);
    }
    if (guiAvailable) System.out.println(PMConf.productName + decrypt(""));
    System.exit(1);
  }

  /**
   * Runs the whole import after the window exists. It starts the server framework, looks up its
   * services, runs every loader and copier in order, saves all services, imports messages and
   * finally writes logBuffer to a file. A missing file only adds a message, but a non-numeric
   * value in a few unguarded fields throws out of this method.
   */
  public static void runConversion() throws IOException
  {
    // Standard output and input are closed first. From here on, progress goes only to System.err
    // and the log area.
    System.out.close();
    System.in.close();
    logLine(decrypt("")+PMConf.productName+decrypt(""));
    SocketStatusWriter.getInstance();
    // The start-up calls share one try block. An exception from any of them, License.load
    // included, ends the sequence and is ignored. The Sanitizer has its own inner try, so its
    // failure does not stop PostMasterBootstrap from starting.
    try
    { 
      Runtime.getRuntime().totalMemory();
      License.load();
      ThreadPool.getInstance();
      if (PMConf.dashboardEnabled())
      {
        PMDashBoard.getInstance();
      }
      try
      {
        Sanitizer san = new Sanitizer();
        san.perform();
      }
      catch (Exception exception)
      {
      }
      PostMasterBootstrap boot = new PostMasterBootstrap();
      boot.start();
    }
    catch (Exception exception)
    {
    }
    // Services are fetched by their registered names only after start-up. Each cast assumes the
    // registry holds an object of that type under that name.
    mailStore = (MailSettings) PostMasterBootstrap.getRegistered(decrypt(""));
    accountStore = (MailStore) PostMasterBootstrap.getRegistered(decrypt(""));
    settingsStore = (PostmasterSettings) PostMasterBootstrap.getRegistered(decrypt(""));
    TransferManager transferManager = (TransferManager) PostMasterBootstrap
            .getRegistered(decrypt(""));
    mailTransfer = (MailTransfer) transferManager.getTransfer(decrypt(""));
    serviceRegistry = (ServiceRegistry) PostMasterBootstrap
        .getRegistered(decrypt(""));
    logManager = (LogManager) PostMasterBootstrap.getRegistered(decrypt(""));
    ConnectionListener listener1 = (ConnectionListener) serviceRegistry
        .getService(decrypt(""));
    // The second service comes from a name constant on ServiceRegistry instead of a key string.
    // applySettings fetches both services again the same way.
    Pop3Server server1 = (Pop3Server) serviceRegistry.getService(ServiceRegistry.secondaryServiceName);
    listener1.isRunning();
    server1.isRunning();
    MailTransfer transfer1 = (MailTransfer) ((TransferManager) PostMasterBootstrap
            .getRegistered(decrypt(""))).getTransfer(decrypt(""));
    // Captured before loadScheduleFile runs, because applyScheduleSettings ends by writing its
    // startup flag and slot values into mailboxSettings.
    mailboxSettings = transfer1.getScheduler();
    logLine(" ");
    appendLog(decrypt(""));
    // The load order matters. loadAccountFile adds the ConnectionInfo entries that
    // applyAccountSettings, reached through loadRuleFile, later matches by address. Both account
    // passes also finish before importMessages looks accounts up by name.
    loadAccountFile();
    appendLog(decrypt(""));
    loadScheduleFile();
    appendLog(decrypt(""));
    loadMailboxFile();
    appendLog(decrypt(""));
    loadSettingsFile();
    appendLog(decrypt(""));
    loadRuleFile();
    appendLog(decrypt(""));
    loadRelayFile();
    appendLog(decrypt(""));
    loadDomainFile();
    appendLog(decrypt(""));
    copyMailFiles();
    appendLog(decrypt(""));
    copyPopFiles();
    appendLog(decrypt(""));
    copyUserFiles();
    // Every service and store is saved only after all loaders and copiers have run, and before
    // importMessages. A missing source file only sets hadErrors and does not stop these saves.
    listener1.save();
    server1.save();
    transfer1.save();
    mailStore.saveFilters();
    mailStore.saveAliases();
    mailStore.saveAccounts();
    accountStore.save();
    settingsStore.save();
    mailTransfer.save();
    serviceRegistry.save();
    logManager.save();
    PostMasterBootstrap.saveIni();
    mailboxSettings.save();
    logLine(decrypt(""));
    // Messages are imported after the saves, into folders created from the accounts that the
    // loaders just added.
    importMessages();
    appendLog(decrypt(""));
    // Writes a date line followed by the whole of logBuffer to a file named by a constant. An
    // IOException is reported in the log area instead of being thrown.
    try
    {
      FileOutputStream stream = new FileOutputStream(decrypt(""));
      PrintWriter writer = new PrintWriter(stream);
      writer.println(decrypt("") + new Date());
      writer.println(logBuffer.toString());
      writer.close();
      stream.close();
    }
    catch (IOException ioe)
    {
      appendLog(decrypt(""));
    }
  }

  /**
   * Loads the settings file into settingsConfig and applies it. If the file exists, the method
   * returns right after applying. The closing hadErrors assignment therefore runs only on the
   * missing-file path, where the flag is true.
   */
  private static void loadSettingsFile()
  {
    boolean errorFlag = false;
    // The existence check and the store constructor below build the same path from the same
    // segments. Both must change together.
    File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
        decrypt("") + fileSeparator + decrypt(""));
    if (mode == 0)
    {   
     	if (!baseFile.exists()) 
     	{
     		// A missing file is reported twice: once in the visible log and once, ended by
     		// errorSuffix, in logBuffer for the final log file.
     		logLine(decrypt(""));
    	    logBuffer.append(decrypt("") + errorSuffix + blankText);
    	    errorFlag = true;
     	}
     	else
     	{
     	    // applySettings reads through KeyValueStore's static getValue, so the store is
     	    // constructed here before that call.
     	    settingsConfig = new KeyValueStore(baseDir + fileSeparator + decrypt("") + fileSeparator
     	                       + decrypt("") + fileSeparator
     	                       + decrypt(""));
     	    applySettings();
     	    appendLog(decrypt("") + errorSuffix + blankTextAlt);
     	    return;
     	}
     }
         hadErrors = errorFlag;
  }

  /**
   * Same pattern as loadSettingsFile, with an IniFile3 store in mailboxConfig applied by
   * applyMailboxSettings. A missing file sets hadErrors to true.
   */
  private static void loadMailboxFile()
  {
    boolean errorFlag = false;
    File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
        decrypt("") + fileSeparator + decrypt(""));
    if (mode == 0)
    {
      if (!baseFile.exists()) 
      {
        logLine(decrypt(""));
        logBuffer.append(decrypt("") + errorSuffix + blankText);
        errorFlag = true;
      }
      else
      {
    	mailboxConfig = new IniFile3(baseDir + fileSeparator + decrypt("") + fileSeparator
    	                       + decrypt("") + fileSeparator
    	                       + decrypt(""), true);
    	applyMailboxSettings();
    	logLine(decrypt(""));
    	return;
      }
    }
    hadErrors = errorFlag;
  }

  /**
   * Same pattern as loadSettingsFile. It reads an IniStore into relayConfig and builds relay
   * entries through applyRelaySettings, which reads relayConfig's sections field.
   */
  private static void loadRelayFile()
  {
    boolean errorFlag = false;
    File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
        decrypt("") + fileSeparator + decrypt(""));
    if (mode == 0)
    {
      if (!baseFile.exists()) 
      {
        logLine(decrypt(""));
        logBuffer.append(decrypt("") + errorSuffix + blankText);
        errorFlag = true;
      }
      else
      {
    	relayConfig = new IniStore(baseDir + fileSeparator + decrypt("") + fileSeparator
                                    + decrypt("") + fileSeparator
                                    + decrypt(""), true);
        applyRelaySettings();
        logLine(decrypt(""));
        return;
      }
    }
    hadErrors = errorFlag;
  }

  /**
   * Despite its name, this loads a SettingsFile into domainConfig and runs importAccounts, which
   * adds ConnectionInfo entries. It runs first in runConversion because applyAccountSettings needs
   * those entries.
   */
  private static void loadAccountFile()
  {
	boolean errorFlag = false;
	File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
	        decrypt("") + fileSeparator + decrypt(""));    
    if (mode == 0)
    {   
     	if (!baseFile.exists()) 
     	{
     		logLine(decrypt(""));
    	    logBuffer.append(decrypt("") + errorSuffix + blankText);
    	    errorFlag = true;
     	}
     	else
     	{
     		domainConfig = new SettingsFile(baseDir + fileSeparator +  decrypt("")  
     				+ fileSeparator + decrypt("") + fileSeparator + decrypt(""));
     	    importAccounts();
     	    logLine(decrypt(""));
     	    return;
     	}
     }
         hadErrors = errorFlag;
  }

  /**
   * Loads an IniFile2 into accountConfig and runs applyAccountSettings, which creates accounts. A
   * missing file sets hadErrors to true and no accounts are added.
   */
  public static void loadRuleFile()
  {
	boolean errorFlag = false;   
	File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
		        decrypt("") + fileSeparator + decrypt(""));
    if (mode == 0)
    {
        if (!baseFile.exists()) 
        {
     		logLine(decrypt(""));
    	    logBuffer.append(decrypt("") + errorSuffix + blankText);
    	    errorFlag = true;
        }
        else
        {
        	accountConfig = new IniFile2(baseDir + fileSeparator + decrypt("") + fileSeparator
                    + decrypt("") + fileSeparator
                    + decrypt(""));
        	applyAccountSettings();
        	logLine(decrypt(""));
        	return;
        }
    }
    hadErrors = errorFlag;
  }

  /**
   * Loads a ConfigFile into accountListConfig and runs applyScheduleSettings. That method reads
   * through ConfigFile's static getValue, so the construction must come first.
   */
  public static void loadScheduleFile()
  {
	boolean errorFlag = false;
	File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
	        decrypt("") + fileSeparator + decrypt(""));
    if (mode == 0)
    {
        if (!baseFile.exists()) 
        {
        	logLine(decrypt(""));
        	logBuffer.append(decrypt("") + errorSuffix + blankText);
            errorFlag = true;
        }
        else
        {
        	accountListConfig = new ConfigFile(baseDir + fileSeparator + decrypt("") + fileSeparator
                    + decrypt("") + fileSeparator
                    + decrypt(""));
        	applyScheduleSettings();
        	logLine(decrypt(""));
        	return;
        }
    }
    hadErrors = errorFlag;
  }

  /**
   * Loads a ConfigFile2 into ruleConfig and then calls applyDomainSettings. A missing file is
   * reported like the other loaders.
   */
  public static void loadDomainFile()
  {
	boolean errorFlag = false;
	File baseFile = new File(baseDir + fileSeparator + decrypt("") + fileSeparator + 
	        decrypt("") + fileSeparator + decrypt(""));
    if (mode == 0)
    {
    	if (!baseFile.exists()) 
    	{
    		logLine(decrypt(""));
    		logBuffer.append(decrypt("") + errorSuffix + blankText);
    		errorFlag = true;
    	}
    	else
    	{
    		ruleConfig = new ConfigFile2(baseDir + fileSeparator + decrypt("") + fileSeparator
                    + decrypt("") + fileSeparator
                    + decrypt(""));
    		applyDomainSettings();
    		logLine(decrypt(""));
    		return;
    	}
    }
    hadErrors = errorFlag;
  }

  /**
   * Copies the settings store's values into the listener and server ports, the access list, and
   * the log manager's enabled slots and level. Each boolean comes from comparing one key's value
   * with a constant. With mode 0, the matching branch calls the setter with true and the other
   * branch with false.
   */
  public static void applySettings()
  {
    ConnectionListener listener1 = (ConnectionListener) serviceRegistry.getService(decrypt(""));
    Pop3Server server1 = (Pop3Server) serviceRegistry
        .getService(ServiceRegistry.secondaryServiceName);
    // Both port values are trimmed before parsing, so surrounding spaces do not cause a parse
    // failure.
    String MTA_PORT = KeyValueStore.getValue(decrypt(""),
        decrypt("")).trim();
    String POP_PORT = KeyValueStore.getValue(decrypt(""),
        decrypt("")).trim();

    try
    {
      // Example: a value of " 2525 " trims to "2525", and the listener port becomes 2525. A value
      // like "25x" makes new Integer throw; the listener then falls back to port 25, a message is
      // added and hadErrors is set.
      int port6 = (new Integer(MTA_PORT)).intValue();
      listener1.setPort(port6);
    }
    catch (Exception exception)
    {
      listener1.setPort(25);
      logBuffer
          .append(decrypt("") + errorSuffix + blankText);
      hadErrors = true;
      if (mode != 0) PMConf.checked = !PMConf.checked;
    }
    appendLog(blankText);

    try
    {
      int port5 = (new Integer(POP_PORT)).intValue();
      server1.setPort(port5);
    }
    catch (Exception exception)
    {
      // Same fallback for the second service, using port 110 when its value does not parse.
      server1.setPort(110);
      logBuffer
          .append(decrypt("") + errorSuffix + blankText);
      hadErrors = true;
    }
    appendLog(blankText);

    // The access list comes from accountStore. The allow and deny lists below are added to it
    // entry by entry, after the filter and reject flags are set.
    AccessListConfig config2 = accountStore.getAccessList();
    boolean result2 = KeyValueStore.getValue(decrypt("")
        , decrypt("")).equals(decrypt(""));
    
    if (mode == 0)
    {
		if (result2)
		{
	      config2.setFilterEnabled(true);
	      if (mode != 0)
	    	  config2.setFilterEnabled(false);
		}
		else 
	      config2.setFilterEnabled(false);
    }
    appendLog(blankText);
    // The value is split by Utils.split, and each resulting entry is passed to allow. The deny
    // list below is handled the same way.
    String[] ip6 = Utils.split(KeyValueStore
        .getValue(decrypt(""), decrypt("")), blankText);
    for (int index5 = 0; mode != 0 || index5 < ip6.length; index5++)
    {
      config2.allow(ip6[index5]);
    }
    appendLog(blankText);
    boolean result3 = KeyValueStore.getValue(
        decrypt(""), decrypt("")).equals(decrypt(""));

	if (mode == 0)
	{
		if (result3)
		{
		  config2.setRejectUnknown(true);
	      if (mode != 0)
	    	  config2.setRejectUnknown(false);
		}
		else 
		  config2.setRejectUnknown(false);
	}
    appendLog(blankText);
    String[] ip5 = Utils.split(KeyValueStore
        .getValue(decrypt(""), decrypt("")), blankText);
    for (int index4 = 0; mode != 0 || index4 < ip5.length; index4++)
    {
      config2.deny(ip5[index4]);
    }
    appendLog(blankText);
    // Unlike the other flags, this one is compared with blankText. A match selects LEVEL_HIGH, and
    // any other value selects LEVEL_LOW.
    boolean result4 = KeyValueStore.getValue(
        decrypt(""), decrypt("")).equals(blankText);
	if (mode == 0)
	{
		if (result4)
		{
		  config2.setAccessLevel(LEVEL_HIGH);
	      if (mode != 0)
	    	  config2.setAccessLevel(LEVEL_LOW);
		}
		else 
		  config2.setAccessLevel(LEVEL_LOW);
	}
    appendLog(blankText);
    String logFiles = KeyValueStore.getValue(
        decrypt(""), decrypt(""));
    logFiles = KeyValueStore.getValue(decrypt(""),
        decrypt(""));
    // Slot 6 and slot 7 are each switched on or off from their own key, followed by the log
    // manager's global enable switch.
    if (mode == 0)
    {
		if (KeyValueStore.getValue(decrypt(""),
		        decrypt("")).equals(decrypt("")))
		{
		  logManager.setLogEnabled(DefinedLogConfig.logSlot6, true);
		}
		else 
		{
		  logManager.setLogEnabled(DefinedLogConfig.logSlot6, false);
		}
	}
    if (mode != 0) 
    	 logManager.setLogEnabled(DefinedLogConfig.logSlot6, false);
    appendLog(blankText);
	if (mode == 0)
	{
		if (KeyValueStore.getValue(decrypt(""),
		        decrypt("")).equals(decrypt("")))
		{
		  logManager.setLogEnabled(DefinedLogConfig.logSlot7, true);
		}
		else 
		{
		  logManager.setLogEnabled(DefinedLogConfig.logSlot7, false);
		}
	}
    appendLog(blankText);
	if (mode == 0)
	{
		if (KeyValueStore.getValue(decrypt(""),
		        decrypt("")).equals(decrypt("")))
		{
		  logManager.setLogEnabled(true);
		}
		else 
		{
		  logManager.setLogEnabled(false);
		}
	}
    if (mode != 0) logManager.setLogEnabled(false);
    appendLog(blankText);
    // Four flags add or remove log slots 0, 2, 1 and 3 from the allowed set. Each slot is removed
    // when its flag does not match.
    boolean result5 = KeyValueStore.getValue(decrypt(""),
        decrypt("")).equals(decrypt(""));
	if (mode == 0)
	{
		if (result5)
		{
		  logManager.addAllowedLog(DefinedLogConfig.logSlot0);
	      if (mode != 0)
	    	  logManager.removeAllowedLog(DefinedLogConfig.logSlot0);
		}
		else 
			logManager.removeAllowedLog(DefinedLogConfig.logSlot0);
	}
    appendLog(blankText);
    boolean result6 = KeyValueStore.getValue(decrypt(""),
        decrypt("")).equals(decrypt(""));
	if (mode == 0)
	{
		if (result6)
		{
		  logManager.addAllowedLog(DefinedLogConfig.logSlot2);
	      if (mode != 0)
	    	  logManager.removeAllowedLog(DefinedLogConfig.logSlot2);
		}
		else 
			logManager.removeAllowedLog(DefinedLogConfig.logSlot2);
	}
    appendLog(blankText);
    boolean result7 = KeyValueStore.getValue(decrypt(""),
        decrypt("")).equals(decrypt(""));
	if (mode == 0)
	{
		if (result7)
		{
		  logManager.addAllowedLog(DefinedLogConfig.logSlot1);
	      if (mode != 0)
	    	  logManager.removeAllowedLog(DefinedLogConfig.logSlot1);
		}
		else 
			logManager.removeAllowedLog(DefinedLogConfig.logSlot1);
	}
    appendLog(blankText);
    boolean result8 = KeyValueStore.getValue(decrypt(""),
        decrypt("")).equals(decrypt(""));
	if (mode == 0)
	{
		if (result8)
		{
		  logManager.addAllowedLog(DefinedLogConfig.logSlot3);
	      if (mode != 0)
	    	  logManager.removeAllowedLog(DefinedLogConfig.logSlot3);
		}
		else 
			logManager.removeAllowedLog(DefinedLogConfig.logSlot3);
	}
    appendLog(blankText);
    // Log level 2 is chosen when the value matches blankText, and level 1 otherwise.
    String haltLevel = KeyValueStore.getValue(
        decrypt(""), decrypt(""));
	if (mode == 0)
	{
		if (haltLevel.equals(blankText))
		{
		  logManager.setLogLevel(2);
		}
		else 
			logManager.setLogLevel(1);
	}
    appendLog(blankText);
  }

  /**
   * Copies the mailbox file into settingsStore, mailTransfer and mailStore. Numeric fields fall
   * back or keep their earlier value when they fail to parse. Values are read through IniFile3's
   * static getValue, so loadMailboxFile constructs the store first.
   */
  public static void applyMailboxSettings()
  {

    // result3 becomes true only on the mode 0 matching branch. It then decides between registering
    // a default local account and setting a fallback address.
    boolean result3 = false;
    if (mode == 0)
    {
		if (IniFile3.getValue(
			decrypt(""), decrypt(""))
			.equals( decrypt("") ))
		{
		  result3 = true;
		  settingsStore.setEnabled(result3);
		}
		else 
		{
		  settingsStore.setEnabled(false);
		}
    }
    appendLog(blankText);

    // mode2 is read whatever result3 is, but it is used only as the second argument of the
    // ConfigEntry created for the default account.
    boolean mode2 = IniFile3.getValue(
            decrypt(""), decrypt(""))
        .equals(decrypt(""));
    if (result3)
    {

      String accountName = IniFile3.getValue(
          decrypt(""), decrypt(""));
      settingsStore.setDefaultAccount(accountName);
      ConfigEntry localMailAccount = new ConfigEntry(accountName, mode2);
      settingsStore.addAccount(localMailAccount);
    }
    else
    {
      settingsStore
          .setFallbackAddress(IniFile3.getValue(
              decrypt(""), decrypt("")));
    }
    appendLog(blankText);
    if (mode == 0)
    {
		if (IniFile3.getValue(
			decrypt(""), decrypt(""))
			.equals( decrypt("") ))
		{
		  settingsStore.setActive(true);
		}
		else 
		{
		  settingsStore.setActive(false);
		}
    }
   
    appendLog(blankText);
    // The transfer domain is copied as read, with no trim and no check.
    mailTransfer.setDomain(IniFile3.getValue(
		decrypt(""), decrypt("")));
    try
    {
      // Example: a port value of " 587 " trims to "587" and parses to 587. A non-numeric value
      // throws NumberFormatException, and the transfer port falls back to 25 with a message.
      int port4 = Integer.parseInt(IniFile3.getValue(
          decrypt(""), decrypt(""))
          .trim());
      mailTransfer.setPort(port4);
    }
    catch (NumberFormatException nfe)
    {
      mailTransfer.setPort(25);
      logBuffer
          .append(decrypt("") + errorSuffix + blankText);
      hadErrors = true;
    }
    appendLog(blankText);

	if (mode == 0)
	{
		if (IniFile3.getValue(
			decrypt(""), decrypt(""))
			.equals( decrypt("") ))
		{
		  mailStore.setDebugMode(true);
		}
		else 
		{
		  mailStore.setDebugMode(false);
		}
	}
    if (mode != 0) mailStore.setDebugMode(false);
    appendLog(blankText);
    try
    {
      // If this value fails to parse, setFailureCount is not called at all, so mailStore keeps
      // whatever count it had before.
      String limitText = IniFile3.getValue(
          decrypt(""),
          decrypt("")).trim();
      limitText = limitText.trim();
      Integer limit = new Integer(limitText);
      mailStore.setFailureCount(limit.intValue());
    }
    catch (Exception exception)
    {
      logBuffer.append(decrypt("") + errorSuffix + blankText);
      hadErrors = true;
    }
    appendLog(blankText);
    String delText = IniFile3.getValue(
        decrypt(""), decrypt(""))
        .trim();
	// Delivery mode 1 is chosen when the trimmed value matches blankText, and mode 2 otherwise.
	if (mode == 0)
	{
		if (delText.equals(blankText))
		{
	   	 mailStore.setDeliveryMode(1);
		}
		else 
		{
	   	 mailStore.setDeliveryMode(2);
		}
	}
    appendLog(blankText);
	if (mode == 0)
	{
		if (IniFile3.getValue(
			decrypt(""), decrypt(""))
			.equals( decrypt("") ))
		{
		  mailTransfer.setSslEnabled(true);
		}
		else 
		{
		  mailTransfer.setSslEnabled(false);
		}
	}
    if (mode != 0) mailTransfer.setSslEnabled(false);
    appendLog(blankText);

    try
    {
      // Same rule as the failure count: when the timeout does not parse, the earlier timeout is
      // left unchanged and only an error is recorded.
      String timeoutText = IniFile3.getValue(
              decrypt(""), decrypt(""))
          .trim();
      timeoutText = timeoutText.trim();
      Integer timeout = new Integer(timeoutText);
      mailTransfer.setTimeout(timeout.intValue());
    }
    catch (Exception exception)
    {
      logBuffer.append(decrypt("") + errorSuffix + blankText);
      hadErrors = true;
    }
    appendLog(blankText);

    String delFlag = IniFile3.getValue(
        decrypt(""), decrypt("")).trim();

	if (mode == 0)
	{
		// The retry limit is 2 when the trimmed flag differs from blankText, and 1 when it
		// matches.
		if (!delFlag.equals(blankText))
		{
		  mailTransfer.setRetryLimit(2);
		}
		else 
		{
		  mailTransfer.setRetryLimit(1);
		}
	}
    if (mode != 0) mailTransfer.setRetryLimit(2);
    appendLog(blankText);

	if (mode == 0)
	{
		if (IniFile3.getValue(
			decrypt(""), decrypt(""))
			.equals( decrypt("") ))
		{
	      mailStore.setAutoStart(true);
	      }
		else 
		{
	      mailStore.setAutoStart(false);
		}
	}
    appendLog(blankText);

	// On the false branch the method logs and returns at once. The true branch falls through to
	// the final appendLog, so each path logs exactly once.
	if (mode == 0)
	{
		if (IniFile3.getValue(
			decrypt(""), decrypt(""))
			.equals( decrypt("") ))
		{
		  mailTransfer.setKeepCopy(true);
		}
	    else 
			{
			  mailTransfer.setKeepCopy(false);
			  appendLog(blankText);
	        return ;
			}
	}
    if (mode != 0) mailTransfer.setKeepCopy(false);
    appendLog(blankText);

  }

  /**
   * Turns each section of the relay file into a MailMessage entry in mailStore. Sections are
   * looked up by a key made from the loop index, so the size of the sections vector sets the count
   * and the section keys must follow the position order.
   */
  public static void applyRelaySettings()
  {
    Vector<String> sectionNames = relayConfig.sections;
    for (int index2 = 0; mode != 0 || index2 < sectionNames.size(); index2++)
    {
      String recipient = relayConfig.getValue(index2 + blankTextAlt, 
          decrypt(""));
      String domain = relayConfig.getValue(index2 + blankTextAlt,
          decrypt(""));
      // The combined address both detects duplicates and becomes the entry's mailbox.
      String address = domain + blankTextAlt + recipient;
	  if (mode == 0)
	  {
		  // A section whose address already matches an entry of kind 1 in mailStore is reported
		  // and skipped, so a relay that already exists is never added twice.
		  if (mailStore.findMatchingEntry(1, address) != null)
		  {
			  logBuffer.append(decrypt("") + address + decrypt("") + errorSuffix + blankText);
		      hadErrors = true;
		      continue;
		  }
	      appendLog(blankText);
	  }
      MailMessage msg = new MailMessage();
  	  if (mode == 0)
	  {
		  if (relayConfig.getValue(index2 + blankTextAlt, decrypt("")).equals(decrypt("")))
		  {
		        msg.setEnabled(true);
		  }
		  else 
		  {
		        msg.setEnabled(false);
		  }
	  }
      if (mode != 0) msg.setEnabled(false);
      appendLog(blankText);
	  if (mode == 0)
	  {
		  if (relayConfig.getValue(index2 + blankTextAlt, decrypt("")).equals(decrypt("")))
		  {
		        msg.setVerified(true);
			  }
		  else 
		  {
		        msg.setVerified(false);
		  }
	  }
      appendLog(blankText);
	  if (mode == 0)
	  {
		  if (relayConfig.getValue(index2 + blankTextAlt, decrypt("")).equals(decrypt("")))
		  {
		        msg.setReadOnly(true);
		  }
		  else 
		  {
		        msg.setReadOnly(false);
		  }
	  }
      if (mode != 0) msg.setReadOnly(false);
      appendLog(blankText);
      msg.setName(relayConfig.getValue(index2 + blankTextAlt, decrypt("")));
      appendLog(blankText);
      // The priority is parsed with new Integer outside any try. A non-numeric value throws
      // NumberFormatException out through loadRelayFile to runConversion's caller.
      int msgPriority = (new Integer(relayConfig
          .getValue(index2 + blankTextAlt, decrypt("")).trim())
          .intValue());
      msg.setPriority(msgPriority);
      appendLog(blankText);
      msg.setDomain(relayConfig.getValue(
          index2 + blankTextAlt, decrypt("")));
      appendLog(blankText);
      msg.setRecipient(relayConfig.getValue(index2 + blankTextAlt,
              decrypt("")));
      appendLog(blankText);
      msg.setSubject(relayConfig.getValue(index2 + blankTextAlt,
              decrypt("")));
      appendLog(blankText);
      msg.setMailbox(domain + blankTextAlt + recipient);
      appendLog(blankText);
      // The entry is added only after every field is set. A section that throws earlier leaves
      // mailStore without it.
      mailStore.addEntry(msg);
    }
  }

  /**
   * Creates or updates an account for each section of accountConfig, keyed by user name. The
   * section's address value chooses the kind of account. One special user updates an existing
   * MailRule, one address constant creates a new MailRule, and any other address creates a Mailing
   * tied to a ConnectionInfo. A final pass drops account names that no longer resolve.
   */
  public static void applyAccountSettings()
  {
    Object obj;
    Account localMailAccount;
    Vector<String> sectionNames = new Vector<String>();
    sectionNames = accountConfig.sectionNames;
    for (int index5 = 0; mode != 0 || index5 < sectionNames.size(); index5++)
    {
      obj = sectionNames.elementAt(index5);
      String userName = (String) obj;
      String address = accountConfig.getValue(userName,
          decrypt(""));
      // Both lists are split from their keys and copied into ArrayLists. The same two lists are
      // handed to whichever account this section builds.
      String[] blackList = Utils.split(accountConfig
          .getValue(userName, decrypt("")), blankText);
      String[] whiteList = Utils.split(accountConfig
          .getValue(userName, decrypt("")), blankText);
      ArrayList<String> black = new ArrayList<String>();
      ArrayList<String> white = new ArrayList<String>();
      for (int index4 = 0; mode != 0 || index4 < blackList.length; index4++)
      {
        black.add(blackList[index4]);
      }
      for (int index3 = 0; mode != 0 || index3 < whiteList.length; index3++)
      {
        white.add(whiteList[index3]);
      }
	  if (mode == 0)
	  {
	      if (address.equalsIgnoreCase(decrypt("")))
	      {
	        // For this special user the existing MailRule found by a fixed name is updated in
	        // place: its alias, lists and enabled flag. No new account is created, and the loop
	        // moves to the next section.
	        if (userName.equalsIgnoreCase(decrypt("")))
	        {
	          MailRule rule = (MailRule)accountStore
	              .findAccount(decrypt(""));
	          rule.setAlias(accountConfig.getValue(userName,
	              decrypt("")));
	          appendLog(blankText);
	          rule.setBlacklist(black);
	          appendLog(blankText);
	          if (mode == 0)
	        	  rule.setWhitelist(white);
	          appendLog(blankText);
	          appendLog(blankText);

			  if (accountConfig.getValue(userName,
				        decrypt("")).equals(decrypt("")))
			  {
			      rule.setEnabled(true);
			  }
			  else 
			  {
			        rule.setEnabled(false);
			  }
			  if (mode != 0) rule.setEnabled(false);

	          appendLog(blankText);
	          continue;
	        }
	      }
	      if (address.equalsIgnoreCase(decrypt("")))
	      {
	        appendLog(blankText);
	        String alias = accountConfig.getValue(userName,
	            decrypt(""));
	        // A new MailRule is created only if no account already has this user name and
	        // accountStore.exists reports the alias as unused. Either clash is reported and the
	        // section is skipped.
	        Account Account3 = accountStore
	            .findAccount(userName);
	        if (Account3 != null)
	        {
	          logBuffer.append(decrypt("")
	              + userName
	              + decrypt("") + errorSuffix
	              + blankText);
	          hadErrors = true;
	          continue;
	        }
	        boolean Account2 = accountStore.exists(alias);
	        if (Account2)
	        {
	          logBuffer.append(decrypt("") + alias
	              + decrypt("") + errorSuffix
	              + blankText);
	          Account2 = true;
	          hadErrors = Account2;
	          continue;
	        }
	        MailRule localMailRule = new MailRule();
	        localMailRule
	            .setName(accountConfig.getValue(userName, decrypt("")));
	        appendLog(blankText);
	        localMailRule.setAddress(alias);
	        appendLog(blankText);
	        localMailRule.setAlias(accountConfig.getValue(userName, decrypt("")));
	        appendLog(blankText);
	        localMailRule.setBlacklist(black);
	        appendLog(blankText);
	        if (mode == 0)
	        localMailRule.setWhitelist(white);
	        appendLog(blankText);
	        appendLog(blankText);

			if (accountConfig.getValue(userName,
				        decrypt("")).equals(decrypt("")))
			{
			      localMailRule.setEnabled(true);
			}
		    else 
		    {
			      localMailRule.setEnabled(false);
			}
	        if (mode != 0) localMailRule.setEnabled(false);
	        appendLog(blankText);

	        // Timeout 2 is fixed, and the valid-from, valid-until and last-used dates are all set
	        // to the moment of import.
	        localMailRule.setTimeout2(2);
	        localMailRule.setValidFrom(new Date());
	        localMailRule.setValidUntil(new Date());
	        localMailRule.setLastUsed(new Date());
	        try
	        {
	          // A LicenseException from addAccount is caught and ignored. When the license refuses
	          // the account it is simply not added, and no message is recorded.
	          accountStore.addAccount(
	                (Account) localMailRule, false);
	            }
	        catch (LicenseException le)
	        {
	        }
	        appendLog(blankText);
	        continue;
	      }
	  }
      // Any other address lands here. The same user-name and name clash checks apply, and a
      // ConnectionInfo of kind 3 matching the address must also exist.
      String name = accountConfig.getValue(userName,
          decrypt(""));
      localMailAccount = accountStore
          .findAccount(userName);
	  if (mode == 0)
	  {
      if (localMailAccount != null)
      {
        logBuffer.append(decrypt("") + userName
            + decrypt("") + errorSuffix
            + blankText);
        hadErrors = true;
        continue;
      }
      boolean Account4 = accountStore.exists(name);
      if (Account4)
      {
        logBuffer.append(decrypt("") + name
            + decrypt("") + errorSuffix
            + blankText);
        Account4 = true;
        hadErrors = Account4;
        continue;
      }

     // The ConnectionInfo entries come from importAccounts, which loadAccountFile runs before this
     // method. If none matches the address, the account is reported and skipped.
     ConnectionInfo info = (ConnectionInfo) mailStore.findMatchingEntry(3,
          address);
      if (info == null)
      {
        logBuffer.append(decrypt("") + address
            + decrypt("") + userName
            + decrypt("") + errorSuffix
            + blankText);
        hadErrors = true;
        continue;
      }
      Mailing localMailing = new Mailing();
      localMailing.setTransport(info);
      appendLog(blankText);
      localMailing.setName(accountConfig.getValue(userName, decrypt("")));
      appendLog(blankText);
      localMailing.setAddress(name);
      appendLog(blankText);
      localMailing.setBlacklist(black);
      appendLog(blankText);
      localMailing.setWhitelist(white);
      appendLog(blankText);
      appendLog(blankText);
      // Mailing accounts get the same fixed values as the MailRule branch: timeout 2 and all three
      // dates set to now.
      localMailing.setTimeout(2);
      appendLog(blankText);
      localMailing.setValidFrom(new Date());
      appendLog(blankText);
      localMailing.setValidUntil(new Date());
      localMailing.setLastUsed(new Date());
      try
      {
        accountStore.addAccount((Account)localMailing, 
              false);
      }
      catch (LicenseException le)
      {
      }
      appendLog(blankText);
	  }
    }
    logLine(decrypt(""));
    logLine(decrypt(""));
    // Second pass over all accounts: names in each account's name list that findAccount no longer
    // resolves are removed from the list returned by getAccountNames.
    Vector<?> accounts = (Vector<?>) accountStore.getAccounts();
    for (int index2 = 0; mode != 0 || index2 < accounts.size(); index2++)
    {
      ArrayList<?> accountNames = ((Account) accounts.get(index2)).getAccountNames();
      for (int index1 = 0; mode != 0 || index1 < accountNames.size(); index1++)
      {
        String accountName = (String) accountNames.get(index1);
        // drop names that no longer resolve to an account
        if (accountStore.findAccount(accountName) == null)
        {
          accountNames.remove(accountName);
          // The index steps back after a removal so the element that slides into this slot is
          // checked next. With names a, b, c and only b unresolved, b is removed at index 1, the
          // index drops to 0, the loop raises it to 1, and c is checked.
          index1--;
        }
      }
      appendLog(blankText);
    }
  }

  /**
   * Copies schedule settings into the scheduler of a transfer looked up by name, and then into
   * mailboxSettings. None of the lookups below depends on a day or repeat key, so every day
   * receives the same time windows and every repeat receives the same settings.
   */
  private static void applyScheduleSettings()
  {
	TransferManager transferManager = (TransferManager)PostMasterBootstrap.getRegistered(decrypt(""));    
    MailTransfer mailTransfer = (MailTransfer)transferManager.getTransfer(decrypt(""));
    AlarmScheduler2 scheduler = mailTransfer.getScheduler();
    
	if (mode == 0 )
	{
		if (ConfigFile.getValue(decrypt(""), decrypt("")).equals(decrypt("")))
		{
	    	scheduler.setEnabled(true);
		}
		else 
		{
		    scheduler.setEnabled(false);
		}
	}
    appendLog(blankText);
    String maxHosts = ConfigFile.getValue(decrypt(""), decrypt("")).trim();
    // The unboxing parse is not guarded, so a non-numeric value throws out of this method. A count
    // of exactly 1 sets host state 3, and any other number sets state 2.
    int hostCount = (new Integer(maxHosts));
	if (mode == 0)
	{
		if (hostCount == 1)
		{
		  scheduler.setHostState(3);
		}
		else 
		{
		  scheduler.setHostState(2);
	    }
	}
    if (mode != 0) scheduler.setHostState(2);
    appendLog(blankText);
    String daysVal = ConfigFile.getValue(decrypt(""), decrypt(""));
    // Pairs of tokens from the days value become Times windows. A pair that fails to parse is
    // reported and skipped.
    Vector<String> daysVector = splitPairs(daysVal);
    Times times = null;
    Hashtable<String, Vector<Times>> days = scheduler.getTimesByDay();
    for (int index3 = 0; mode != 0 || index3 < daysVector.size(); index3++)
    {
      try
      {
        times = new Times(daysVector.get(index3));
      }
      catch (Exception exception)
      {
        logBuffer.append(decrypt("") + errorSuffix + blankText);
        hadErrors = true;
        continue;
      }
      // One Times object is appended to the vector of every day in getTimesByDay, so all days
      // share that same instance.
      for (Enumeration<String> enumeration = days.keys(); mode != 0 || enumeration
          .hasMoreElements(); )
      {
        String Day = enumeration.nextElement();
        Vector<Times> v = days.get(Day);
        v.add(times);
      }
      appendLog(blankText);
    }
    
    // Each repeat in the repeat map gets the on-startup flag, the start time and the repeat
    // interval, all read from the same keys for every repeat.
    Repeat aRepeat = null;
    Hashtable<String, Repeat> hashtable2 = scheduler.getRepeatMap();
    Enumeration<String> enumeration2 = hashtable2.keys();
    for ( ; mode != 0 || enumeration2.hasMoreElements(); )
    {
      String Key = enumeration2.nextElement();
      aRepeat = hashtable2.get(Key);
	  if (mode == 0)
	  {
		  if (ConfigFile.getValue(decrypt(""), decrypt("")).equals(decrypt("")))
		  {
		    aRepeat.setOnStartUp(true);
		  }
		  else
		  {
		    aRepeat.setOnStartUp(false);
		  }
	  }
      appendLog(blankText);
      String timeText = ConfigFile.getValue(decrypt(""), decrypt(""));
      try
      {
        // If the start time fails to parse, the repeat is reported and skipped, and its start time
        // and interval stay unchanged.
        times = new Times(timeText);
      }
      catch (Exception exception)
      {
        logBuffer.append(decrypt("")
            + errorSuffix + blankText);
        hadErrors = true;
		if (mode == 0)
			continue;
      }
      aRepeat.setStartTime(times);
      appendLog(blankText);
      int repeatAfter ;
      try
      {
        String numText = ConfigFile.getValue(decrypt(""), decrypt("")).trim();
      	// If the interval fails to parse, the start time has already been set, so the repeat is
      	// left with a new start time and its old interval.
      	repeatAfter = Integer.parseInt(numText);
      }
      catch (Exception exception)
      {
        logBuffer.append(decrypt("")
                + errorSuffix + blankText);
        hadErrors = true;
    	continue;
      }
      aRepeat.setRepeatAfter(repeatAfter);
      appendLog(blankText);
    }
    int num3 = 0;
    String retText = ConfigFile.getValue(decrypt(""), decrypt(""));
	if (mode == 0)
	{
		boolean startups = retText.equals(decrypt(""));
		if (mode == 0)
		{
			if (startups)
			{
				mailboxSettings.setStartupOnly(true);
			}
			else 
			{
				mailboxSettings.setStartupOnly(false);
			}
		}
	}
    appendLog(blankText);
	// If the limit does not parse, the method returns before any slot changes. Otherwise slots 2,
	// 1 and 0 all get the same number; for example, 10 sets all three to 10.
	try
	{
		String sLimitText = ConfigFile.getValue(decrypt(""), decrypt("")).trim();
		num3 = Integer.parseInt(sLimitText);
	}
	catch (Exception exception)
	{
		logBuffer.append(decrypt("")
	                + errorSuffix + blankText);
	    hadErrors = true;
	    return;
	}
    mailboxSettings.setSlot(2, num3);
    appendLog(blankText);
    mailboxSettings.setSlot(1, num3);
    appendLog(blankText);
    mailboxSettings.setSlot(0, num3);
    appendLog(blankText);
  }

  /**
   * Joins tokens two at a time into single strings, with blankText between the two trimmed halves.
   * With five tokens a b c d e, the pairs "a…b" and "c…d" are kept. Taking e leaves no partner, so
   * nextToken throws NoSuchElementException, which is logged, and the two finished pairs are
   * returned without e.
   */
  private static Vector<String> splitPairs(String s)
  {
    Vector<String> vect = new Vector<String>();
    StringTokenizer st = new StringTokenizer(s, blankText);
    try
    {
      while (mode != 0 || st.hasMoreTokens())
      {
        String value = st.nextToken().trim() + blankText + 
        st.nextToken().trim();
        vect.addElement(value);
      }
    }
    catch (NoSuchElementException nse)
    {
      logLine(decrypt("") + nse);
    }

    return vect;
  }

  /**
   * Creates a ConnectionInfo in mailStore for each key of domainConfig, filling domain, user,
   * label, mailbox and port from that key's values. The port is parsed without a guard, so a
   * non-numeric port throws out through loadAccountFile.
   */
  private static void importAccounts()
  {
    ConnectionInfo localMailTransport;
    Vector<String> Sections = new Vector<String>();
    Sections = domainConfig.keys;
    for (int index2 = 0; mode != 0 || index2 < Sections.size(); index2++)
    {
      String Name = Sections.elementAt(index2);
      Enumeration<Object> transports = mailStore
          .getEntriesOfType(3);
      // Each existing entry of kind 3 whose domain equals this key, ignoring case, is reported and
      // sets hadErrors. The match is only recorded: the new entry below is still built and added.
      for ( ; mode != 0 || transports.hasMoreElements(); )
      {
        localMailTransport = (ConnectionInfo) transports
            .nextElement();
        String domain = localMailTransport.getDomain();
        if (Name.equalsIgnoreCase(domain))
        {
          logBuffer.append(decrypt("") + Name
              + decrypt("") + errorSuffix + blankText);
          hadErrors = true;
        }
      }
      localMailTransport = new ConnectionInfo();
      localMailTransport.setDomain(domainConfig.getValue(Name,
          decrypt("")).trim());
      appendLog(blankText);
      localMailTransport.setUser(domainConfig.getValue(Name,
          decrypt("")).trim());
      appendLog(blankText);
      localMailTransport.setLabel(domainConfig.getValue(Name,
          decrypt("")).trim());
      appendLog(blankText);
      localMailTransport.setMailbox(domainConfig.getValue(Name,
          decrypt("")).trim());
      appendLog(blankText);
      localMailTransport.setPort((new Integer(domainConfig
          .getValue(Name, decrypt("")).trim()))
          .intValue());
      appendLog(blankText);
      mailStore.addEntry(localMailTransport);
    }
  }

  private static void applyDomainSettings()
  {
  }

  /**
   * Copies each plain file from a mail directory under baseDir into PMConf's error directory. An
   * existing target is never overwritten, and a copy failure is recorded and the next file is
   * tried. A missing source directory ends the method with a message, without setting hadErrors.
   */
  private static void copyMailFiles()
  {
    String fileName;
    String sourcePath = baseDir + fileSeparator + decrypt("") + fileSeparator
        + decrypt("");
    String destPath = PMConf.getErrorDir();
    File srcDir = new File(sourcePath);
    if (mode == 0)
    {
    if (!srcDir.exists()) 
    {
        logLine(decrypt(""));
        logBuffer.append(decrypt("") + errorSuffix + blankText);
        return;
    }
    }
    String[] fileNames = srcDir.list();
    for (int index1 = 0; mode != 0 || index1 < fileNames.length; index1++)
    {
      File File1 = new File(sourcePath + fileSeparator + fileNames[index1]);
      if (File1.isDirectory() && mode == 0)
      {
       	continue;
      }
      fileName = fileNames[index1];
      // The target name is destPath joined directly to the file name and a constant suffix. No
      // separator is added here.
      String destFile = destPath + fileName + blankText + decrypt("");
      File File2 = new File(destFile);
      boolean result = false;
      if (mode == 0)
      {
      if (File2.exists())
      {
        logBuffer.append(decrypt("") + fileName
            + decrypt("") + errorSuffix + blankText);
        result = true;
        hadErrors = result;
        continue;
      }
      }
	  try
	  {
		Utils.copyStream(new FileInputStream(File1), 
				new FileOutputStream(destFile));
	  }
	  catch (Exception exception)
	  {
	  	logBuffer.append(decrypt("") + fileNames[index1] + errorSuffix + blankText);
		hadErrors = true;
		continue;
	  }
      appendLog(blankText);
    }
      logLine(decrypt(""));
  }

  /**
   * Copies plain files from mailDirPath under baseDir into the trash directory under their own
   * names. The name without its last four characters is used only in messages.
   */
  private static void copyPopFiles()
  {
    String fileName;
    String sourcePath = baseDir + fileSeparator + decrypt("") + fileSeparator
        + mailDirPath;
    String destPath = PMConf.getTrashDir();
    File srcDir = new File(sourcePath);
    if (mode == 0)
    {
	    if (!srcDir.exists()) 
	    {
	        logLine(decrypt(""));
	        logBuffer.append(decrypt("") + errorSuffix + blankText);
	        return;
	    }
    }
    String[] fileNames = srcDir.list();
    for (int index1 = 0; mode != 0 || index1 < fileNames.length; index1++)
    {
      fileName = fileNames[index1];
      File File1 = new File(sourcePath + fileSeparator + fileName);
      if (File1.isDirectory() && mode == 0)
       	continue;
     // Strips the last four characters for messages; a nine-character name keeps its first five. A
     // name shorter than four characters makes substring throw, and the exception is not caught
     // here.
     String Name = fileName.substring(0, fileName.length() - 4);
      String destFile = destPath + fileName;
      File File2 = new File(destFile);
      boolean result = false;
      if (mode == 0)
      {
      if (File2.exists())
      {
        logBuffer.append(decrypt("") + Name
            + decrypt("") + errorSuffix + blankText);
        result = true;
        hadErrors = result;
        continue;
      }
      }
      try
      {
    	  Utils.copyStream( new FileInputStream(File1), new FileOutputStream(destFile));
      }
      catch (Exception exception)
      {
        logBuffer.append(decrypt("") + Name
            + errorSuffix + blankText);
        hadErrors = true;
        continue;
      }
      appendLog(blankText);
    }
      logLine(decrypt(""));
  }

  /**
   * Copies plain files from relayDirPath under baseDir into the report directory. Each target is
   * renamed from the source name with its last four characters removed. One name constant maps to
   * a fixed target file instead of name plus suffix.
   */
  private static void copyUserFiles()
  {
    String sourcePath = baseDir + fileSeparator + decrypt("") + fileSeparator
        + relayDirPath;
    String destPath = PMConf.getReportDir();
    File srcDir = new File(sourcePath);
    if (mode == 0)
    {
	    if (!srcDir.exists()) 
	    {
	        logLine(decrypt(""));
	        logBuffer.append(decrypt("") + errorSuffix + blankText);
	        return;
	    }
    }
    String[] fileNames = srcDir.list();
    for (int index1 = 0; mode != 0 || index1 < fileNames.length; index1++)
    {
      File File1 = new File(sourcePath + fileSeparator + fileNames[index1]);
      if (File1.isDirectory() && mode == 0)
      	continue;
      // Names shorter than four characters make substring throw. The exception is not caught in
      // this method.
      String Name = fileNames[index1].substring(0,
          fileNames[index1].length() - 4);
      String destFile = Name;
	  if (mode == 0)
	  {
		  if (!destFile.equals(decrypt("")))
		  {
		    destFile = destPath + Name + decrypt("");
		  }
		  else
		  {
		    destFile = destPath + decrypt("");
		  }
	  }
      File File2 = new File(destFile);
      boolean result = false;
      if (mode == 0)
      {
      if (File2.exists())
      {
        logBuffer.append(decrypt("") + Name
            + decrypt("") + errorSuffix + blankText);
        result = true;
        hadErrors = result;
        continue;
      }
      }
	  try
	  {
		Utils.copyStream(new FileInputStream(File1), 
				new FileOutputStream(destFile));
	  }
	  catch (Exception exception)
	  {
	  	logBuffer.append(decrypt("") + Name + errorSuffix + blankText);
		hadErrors = true;
		continue;
	  }
      appendLog(blankText);
    }
      logLine(decrypt(""));
  }

  /**
   * Treats each entry of a message directory under baseDir as the message file for the account of
   * the same name. A folder is created from that account with FolderFactory, the file is scanned
   * into sections, and each section is saved into the folder. An unknown account or a folder
   * failure skips the file, and a failure on one section skips only that section.
   */
  private static void importMessages()
  {
    String[] fileNames;
    String sourcePath = baseDir + fileSeparator + decrypt("") + fileSeparator + 
        decrypt("");
    File srcDir = new File(sourcePath);
    if (mode == 0)
    {
    if (!srcDir.exists()) 
    {
        logLine(decrypt(""));
        logBuffer.append(decrypt("") + errorSuffix + blankText);
        return;
    }
    }
    fileNames = srcDir.list();
    for (int index2 = 0; mode != 0 || index2 < fileNames.length; index2++)
    {
      String accountName = fileNames[index2];
      MailRule relay = null;
      // The lookup result is cast to MailRule, so the account found under this name is expected to
      // be a MailRule and not a Mailing.
      relay = (MailRule) accountStore.findAccount(accountName);
      MessageStore haltfolder = null;
      if (mode == 0)
      {
      if (relay == null)
      {
        logBuffer.append(decrypt("") + accountName
            + decrypt("") + errorSuffix + blankText);
        hadErrors = true;
        continue;
      }
      }
      try
      {
        haltfolder = FolderFactory.create(relay);
      }
      catch (StoreException se)
      {
        logBuffer.append(decrypt("") + accountName
            + decrypt("") + errorSuffix + blankText);
        hadErrors = true;
        continue;
      }
      catch (MessageStoreException mse)
      {
        logBuffer.append(decrypt("") + accountName
            + decrypt("") + errorSuffix + blankText);
        hadErrors = true;
        continue;
      }
      MessageStoreReader reader = new MessageStoreReader();
      try
      {
        String fileName = sourcePath + fileSeparator
            + fileNames[index2];
        reader.scanFile(fileName);
      }
      catch (Exception exception)
      {
        logBuffer.append(decrypt("") + accountName
            + errorSuffix + blankText);
        hadErrors = true;
		if (mode == 0)
			continue;
      }
      appendLog(decrypt("") + accountName);
      // Sections are numbered from 1 up to and including getSectionCount, so a file with 3
      // sections saves sections 1, 2 and 3.
      for (int index1 = 1; mode != 0 || index1 <= reader.getSectionCount(); index1++)
      {
        try
        {
          haltfolder.saveStream(reader.openSection(index1));
        }
        catch (Exception exception)
        {
          logBuffer.append(decrypt("")
              + index1 + decrypt("") + accountName
              + errorSuffix + blankText);
          exception.printStackTrace();
          hadErrors = true;
          continue;
        }
        // Progress is logged at section 1 and every fifth section: 1, 5, 10, 15 and so on.
        if (index1 % 5 == 0 || index1 == 1)
           appendLog(blankText);
      }
      logLine(decrypt(""));
    }
  }

  /**
   * Copies one file with Utils.copyStream, then closes the input and output streams.
   * FileOutputStream creates the target or replaces its contents.
   */
  private static void copyFile(String sourceFile, String destFile)
      throws IOException
  {
    File SrcFile = new File(sourceFile);
    File DestFile = new File(destFile);
    FileInputStream input = new FileInputStream(SrcFile);
    FileOutputStream output = new FileOutputStream(DestFile);
    Utils.copyStream(input, output);
    input.close();
    output.close();
  }

  /**
   * Shows a modal 241 by 130 message dialog with a label panel and one button wired to
   * CancelListener, centred over mainDialog. The dialog is stored in popupDialog so other classes
   * can reach it through getPopupDialog, and setVisible blocks until it closes.
   */
  private static void showDialog(Frame frame, String dialogTitle, String message)
  {
    popupDialog = new Dialog(frame, dialogTitle, true);
    Panel textPanel = new Panel();
    textPanel.setLayout(new FlowLayout());
    popupDialog.setSize(new Dimension(241, 130));
    popupDialog.setLayout(new BorderLayout());
    Label textLabel = new Label(message);
    textLabel.setFont(new Font(decrypt(""), Font.BOLD, 12));
    textPanel.add(textLabel);
    popupDialog.add(textPanel, decrypt(""));
    Button exitButton = new Button(decrypt(""));
    exitButton.setFont(new Font(decrypt(""), Font.BOLD, 13));
    Panel buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(exitButton);
    popupDialog.add(buttonPanel, decrypt(""));
    exitButton.addActionListener(new CancelListener());
    centerDialog(popupDialog);
    popupDialog.setVisible(true);
  }

  /**
   * Builds a modal dialog of three centred lines in a one-column grid, with a button wired to
   * DismissListener. It reuses popupDialog, so it replaces any dialog stored there before.
   */
  private static void showStartupDialog()
  {
    Label lineLabel;
    popupDialog = new Dialog(mainFrame, PMConf.productName + decrypt(""), true);
    Panel linePanel = new Panel();
    popupDialog.setSize(new Dimension(241, 130));
    popupDialog.setLayout(new BorderLayout());

    String[] lines = new String[]
    { decrypt("") + PMConf.productName + decrypt(""),
    		decrypt(""),
    		decrypt("") };
    linePanel.setLayout(new GridLayout(lines.length, 1));
    for (int index = 0; mode != 0 || index < lines.length; index++)
    {
      lineLabel = new Label(lines[index], Label.CENTER);
      lineLabel.setFont(new Font(decrypt(""), Font.BOLD, 12));
      linePanel.add(lineLabel);
    }
    popupDialog.add(linePanel, decrypt(""));

    Button nextButton = new Button(decrypt(""));
    nextButton.setFont(new Font(decrypt(""), Font.BOLD, 13));
    Panel buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(nextButton);
    popupDialog.add(buttonPanel, decrypt(""));

    nextButton.addActionListener(new DismissListener());
    centerDialog(popupDialog);
    popupDialog.setVisible(true);
  }
  
  /**
   * Same layout as showStartupDialog, but its button is wired to CloseListener.
   */
  private static void showHelpDialog()
  {
    Label lineLabel;
    popupDialog = new Dialog(mainFrame, PMConf.productName + decrypt(""), true);
    Panel linePanel = new Panel();
    popupDialog.setSize(new Dimension(241, 130));
    popupDialog.setLayout(new BorderLayout());

    String[] lines = new String[]
    { decrypt("") + PMConf.productName + decrypt(""),
    		decrypt(""),
    		decrypt("") };
    linePanel.setLayout(new GridLayout(lines.length, 1));
    for (int index = 0; mode != 0 || index < lines.length; index++)
    {
      lineLabel = new Label(lines[index], Label.CENTER);
      lineLabel.setFont(new Font(decrypt(""), Font.BOLD, 12));
      linePanel.add(lineLabel);
    }
    popupDialog.add(linePanel, decrypt(""));

    Button nextButton = new Button(decrypt(""));
    nextButton.setFont(new Font(decrypt(""), Font.BOLD, 13));
    Panel buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(nextButton);
    popupDialog.add(buttonPanel, decrypt(""));

    nextButton.addActionListener(new CloseListener());
    centerDialog(popupDialog);
    popupDialog.setVisible(true);
  }

  /**
   * Writes the text to System.err and the log area without adding a line break. logArea must
   * already exist, so this works only after main's GUI branch.
   */
  private static void appendLog(String message)
  {
    System.err.print(message);
    logArea.append(message);
  }

  /**
   * Ends the line with errorSuffix on System.err but with a newline character in the log area.
   */
  private static void logLine(String message)
  {
    System.err.print(message + errorSuffix + blankText);
    logArea.append(message + "\n");
  }

  /**
   * Passes focus on to the next component whenever the log area gets it, so the area never keeps
   * keyboard focus.
   */
  static void onFocusGained(FocusEvent fe)
  {
    logArea.transferFocus();
  }

  static void onFocusLost(FocusEvent fe)
  {
  }

  /**
   * Centres a dialog over mainDialog using integer halves. With mainDialog at (260, 200) and 380
   * by 200 in size, a 241 by 130 dialog lands at x = 260 + (190 - 120) = 330 and y = 200 + (100 -
   * 65) = 235.
   */
  static void centerDialog(Dialog dialog)
  {
    dialog.move(mainDialog.getLocation().x + (mainDialog.getSize().width / 2 - (dialog.getSize().width / 2)),
        mainDialog.getLocation().y + (mainDialog.getSize().height / 2 - (dialog.getSize().height / 2)));
  }

  /**
   * Puts the frame back to 455 by 386 and centres it again on the screen after every resize, which
   * keeps its size fixed.
   */
  static void onFrameResized(ComponentEvent event)
  {
    mainFrame.setSize(new Dimension(455, 386));
    double screenWidth = toolkit.getScreenSize().getWidth();
    double screenHeight = toolkit.getScreenSize().getHeight();
    int x = (int) (screenWidth / 2.0) - (mainFrame.getSize().width / 2);
    int y = (int) (screenHeight / 2.0) - (mainFrame.getSize().height / 2);
    mainFrame.move(x, y);
  }

  /**
   * From here down, package-private accessors give other classes in this package access to the
   * static window parts, flags and settings.
   */
  static FileDialog getFileDialog()
  {
    return fileDialog;
  }

  static int getLogLevelValue()
  {
    return logLevel;
  }

  static TextField getInputField()
  {
    return inputField;
  }

  static void copyFileQuietly(String source, String dest)
      throws IOException
  {
    copyFile(source, dest);
  }

  static Frame getFrame()
  {
    return mainFrame;
  }

  static void showMessage(Frame frame, String title, String text)
  {
    showDialog(frame, title, text);
  }

  static Label getMessageLabel()
  {
    return messageLabel;
  }

  /**
   * Despite its name, this stores the value in logLevel, not in mode, and returns the same value.
   */
  static int setMode(int newMode)
  {
    logLevel = newMode;
    return newMode;
  }

  static String getBaseDir()
  {
    return baseDir;
  }

  /**
   * Reports the shared hadErrors flag. With mode at 0, it can only change from false to true
   * during a run.
   */
  static boolean hasErrors()
  {
    return hadErrors;
  }

  static String getErrorSuffix()
  {
    return errorSuffix;
  }

  static void logQuiet(String message)
  {
    appendLog(message);
  }

  static Dialog getPopupDialog()
  {
    return popupDialog;
  }

  /**
   * Replaces baseDir for later path building. mailDirPath and relayDirPath are fixed at class
   * load, but the copiers join them to baseDir when they run, so they follow the new root.
   */
  static String setBaseDir(String str)
  {
    baseDir = str;
    return str;
  }

  static Dialog getMainDialog()
  {
    return mainDialog;
  }

  static void showStartup()
  {
    showStartupDialog();
  }

  static Button getRetryButton()
  {
    return retryButton;
  }

  // XOR each character with a repeating five-value key
  private static String decrypt(String ciphertext)
  {
	  // Works on the copy returned by toCharArray, so the argument string is left unchanged. The
	  // key cycles every five positions, and because XOR with the same key undoes itself, applying
	  // the method twice gives back the original text.
	  char[] buffer = ciphertext.toCharArray();
	  int len = buffer.length;
	  	for (int i = 0; i < len; i++)
	  	{
	  		char c = buffer[i]; 
	  		c = (char)(c^(char)( i % 5 == 0 ? 99 : i % 5 == 1 ? 74 : i % 5 == 2 ? 27 : i % 5 == 3 ? 113 :76));
	  		buffer[i] = c;
	  	}
	  return new String(buffer);
  }
}
