/*
 * Serves as the PostMaster service for the service manager: startService and run both go through
 * launch, and stopService shuts the runtime down. launch loads settings, sets the active flag from
 * a system property and loads the license. When the dashboard state is on, it creates the
 * dashboard and registers it as observer of five value holders. It then builds the
 * PostMasterBootstrap runtime, kept in a static field, and finishes wiring the dashboard. Much
 * behaviour branches on whether PostMasterBootstrap.flowState is 0. Auto-start is kept as a
 * property in a file under the log directory, and UI texts come from a resource table the
 * constructor loads.
 */
package postmaster.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JOptionPane;

import qlc.postmaster.sender.MailSender;
import qlc.postmaster.framework.plus.PlusServiceManager;
import app.postmaster.lang.LangResourceSource;
import qlc.postmaster.license.License;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.util.IntCounterHolder;
import qlc.postmaster.util.IntSettingHolder;
import qlc.postmaster.util.IntValueHolder;
import qlc.postmaster.util.Sanitizer;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.util.ThresholdHolder;
import qlc.postmaster.util.pool.ThreadPool;
import qlc.qsm.QSMConf;
import qlc.qsm.QSMRuntime;
import qlc.qsm.QSMWindow;
import qlc.qsm.framework.QSMService;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class PostMaster implements QSMService {
	private static String fileSeparator;
	
	public static String serviceName = decodeString("");
	public static String fullName = decodeString("");
	
	/**
	 * @see qlc/qsm/framework/QSMService#getName()
	 */
	public String getName() {
		return serviceName;
	}

	/**
	 * @see qlc/qsm/framework/QSMService#getFullName()
	 * @return full service name
	 */
	public String getFullName() {
		return fullName;	
	}
	
	/**
	 * @see qlc/qsm/framework/QSMService#startService()
	 */
	public boolean startService() {
		if (PMConf.debugEnabled) System.out.println(decodeString(""));
		launch();
		// The status entry is added only in debug mode, and true is returned in every case because
		// launch handles its own errors internally.
		if (PMConf.debugEnabled) QSMConf.AddServiceStatus(
			decodeString(""),
			decodeString("")
		);
		return true;
	}
	
	public void run() {
		launch();
 	}
	
	/**
	 * Cached result of the last isAutoStartEnabled or setAutoStartEnabled call.
	 */
	boolean autoStart = true;

	/**
	 * @see qlc/qsm/framework/QSMService#stopService()
	 */
	public boolean stopService() {
		// Only a safe close hides the dashboard before shutdown and then tells the window that the
		// service is off.
		if (QSMRuntime.isSafeClose) {
			setDashBoardStatus(false);
		}
		// Expects launch to have created the runtime.
		runtime.shutdown();
			
		if (QSMRuntime.isSafeClose && QSMConf.getDashBoardState()) {
			QSMWindow.getInstance().setServiceOff(getFullName());	
		}
		return true;
	}

	/**
	 * @see qlc/qsm/framework/QSMService#init()
	 */
	public void init() {
	}
	
	/**
	 * @see qlc/qsm/framework/QSMService#getStatus()
	 */
	public boolean getStatus() { 
		// Reports the bootstrap's static started flag, which this instance shares.
		return PostMasterBootstrap.started;
	}
	
	/**
	 * @see qlc/qsm/framework/QSMService#getDashBoardStatus()
	 */
	public boolean getDashBoardStatus() {
		// The dashboard singleton is touched only when the dashboard state is on.
		if (QSMConf.getDashBoardState()) {
			return PMDashBoard.getInstance().isVisible();
		}
		else {
			return false;
		}
	}
	
	/**
	 * @see qlc/qsm/framework/QSMService#setDashBoardStatus(boolean)
	 */
	public void setDashBoardStatus(boolean on) {
		// With flowState 0, on=true shows the dashboard, if the dashboard state is on, and
		// returns, while on=false hides it only when the dashboard state is on. With any other
		// flowState, hide equals on, so true hides the dashboard and false does nothing.
		boolean hide = on;
		if (PostMasterBootstrap.flowState == 0) {
			if (on) {
				if (!QSMConf.getDashBoardState()) return;
				PMDashBoard.getInstance().show();
				if (PostMasterBootstrap.flowState == 0) return;
			}
			hide = QSMConf.getDashBoardState();
		}
		if (hide) {
			PMDashBoard.getInstance().hide(); 
		}	
	}
	
	/**
	 * @see qlc/qsm/framework/QSMService#load()
	 */
	public boolean load() {
		return true;
	}
	
	/**
	 * A fresh set is created by every readAutoStartProperty call, and setAutoStartProperty writes
	 * into whatever set that call left.
	 */
	private Properties properties = null;
	
	/**
	 * @see qlc/qsm/framework/QSMService#getRuntime()
	 */
	public Object getRuntime() {
		return runtime;
	}
	
	static {
		fileSeparator = File.separator;
		// serviceName is already set here because its initializer comes earlier in the class.
		// baseDir's later declaration has no initializer, so this assignment survives; adding one
		// would overwrite it, since static initializers run in textual order.
		baseDir = serviceName + fileSeparator + decodeString("") + fileSeparator;
	}
	
	public static PostMasterBootstrap runtime = null;
	private static String baseDir;

	/**
	 * Instantiates a new PostMaster instance.
	 */
	public PostMaster() {
		// When Logger.debugOut is set, no shared wrapper is made; with flowState 0 a local wrapper
		// replaces it, otherwise wrapper stays null. Any failure is caught and printed, leaving
		// resources null, in which case getResource returns empty strings.
		try {					
			PMConf.langDict = new LangResourceSource();
			if (!Logger.debugOut) {
				PMConf.langWrapper = new LangResourceWrapper(PMConf.langDict);
			}
			
			LangResourceWrapper wrapper = Logger.debugOut ? null : PMConf.langWrapper;
			if (PostMasterBootstrap.flowState == 0) {
				if (wrapper == null) {
					wrapper = new LangResourceWrapper(PMConf.langDict);
				}
			}
			
			resources = wrapper.getAllResourcesHash(decodeString(""));
		}
		catch(Exception e) { System.out.println(decodeString("")+e.getMessage()); }
	}
	
	/**
	 * The body for starting PostMaster service
	 */
	private void launch() {
		if (PMConf.debugEnabled) System.out.println(decodeString(""));
		try {
			// A Sanitizer failure is ignored so that the settings still load.
			try {
				Sanitizer sanitizer = new Sanitizer();
				sanitizer.perform();
			} catch(Exception e) { }
			// load settings
			PMConf.loadSettings();
			
			// set the active flag depending on a system property
			String curComputer = System.getProperty(decodeString(""));
			// With flowState 0, a missing property makes the service active, and a present one
			// makes it active unless its trimmed value matches the given text. Otherwise active is
			// set to whether the property matches; a null property then throws, and the outer
			// catch swallows the error.
			if (PostMasterBootstrap.flowState == 0 && curComputer == null) {
				PMConf.setActive(true);
			}
			else {
				PMConf.setActive (
					PostMasterBootstrap.flowState == 0?
						(curComputer.trim().equalsIgnoreCase(decodeString(""))? 
							false
							: 
							true)
						: curComputer.equalsIgnoreCase(decodeString(""))
			  	);
			}
		}
		catch(Exception e) {}
			
		// Stays null unless the dashboard state is on.
		PMDashBoard pmxDashBoard = null;

		try {
			//load license information
			License.load();
			
			//Create Dashboard and show it to user
			if (QSMConf.getDashBoardState()) {
				pmxDashBoard = PMDashBoard.getInstance();
				// Each holder will notify the dashboard of its changes.
				IntCounterHolder.getInstance().addObserver(pmxDashBoard);
				StringValueHolder.getInstance().addObserver(pmxDashBoard);
				IntValueHolder.getInstance().addObserver(pmxDashBoard);
				IntSettingHolder.getInstance().addObserver(pmxDashBoard);
				ThresholdHolder.getInstance().addObserver(pmxDashBoard);
			}
			Runtime.getRuntime().totalMemory();
			
			boolean dashboardOn = PMConf.dashboardEnabled();
			// userLimit starts as 1 with the dashboard on and 0 otherwise, and whenever flowState
			// is 0 the license limit replaces it. Both branches below read the same limit and
			// differ only in the debug print.
			int userLimit = dashboardOn ? 1 : 0;
				
			if (PostMasterBootstrap.flowState == 0) {
				if (dashboardOn) {
					pmxDashBoard.show();
					pmxDashBoard.move(QSMConf.leftPos, QSMConf.topPos);
					QSMConf.incrementLT();
				}
	
				boolean pmxFlag = (
					License.getProductName().equalsIgnoreCase(
						decodeString("")
					)
				);
			
				if (pmxFlag) {
					userLimit = License.getUserLimit();
				}
				else {
					if (PMConf.debugEnabled) System.out.println(decodeString("")+License.getProductName());
					userLimit = License.getUserLimit();
				}
			}
			
			String localUserLimit;
			String localProdName;
	
			// A limit of 99999 with flowState 0 gets fixed texts; any other limit is shown as its
			// number, so 25 makes localProdName "25".
			if (userLimit == 99999 && PostMasterBootstrap.flowState == 0) {
				localUserLimit = decodeString("");
				localProdName  = decodeString("");
			}
			else {
				localUserLimit = ""+userLimit+decodeString("");
				localProdName  = ""+userLimit;
			}
			
			showDashBoardText (
				PMConf.messagePrefix+decodeString("")+getResource(decodeString(""))+" "+License.getDisplayName()+" "+localUserLimit
			);
	
			// showInfo starts as the debug flag, but with flowState 0 dashboardEnabled replaces
			// it, so the info panel is filled only when a dashboard exists in that flow.
			boolean showInfo = PMConf.debugEnabled;
			if (PostMasterBootstrap.flowState == 0) {
				if (showInfo) System.out.println(decodeString(""));
				showInfo = PMConf.dashboardEnabled();
			}
			
			if (showInfo) {
				pmxDashBoard.setPmInfo(localProdName, License.getDisplayName(), PMConf.getHostName(), License.getMaxGenGateways());
			}
	
			System.out.println(decodeString(""));
			
			// create and start the runtime
			ThreadPool.getInstance();
			// Together with the ThreadPool call above, this creates both singletons before the
			// bootstrap is constructed.
			PlusServiceManager.getInstance();
			// Kept static for getRuntime and stopService and handed to the dashboard through
			// setPMR below; it is started only when flowState is 0.
			runtime = new PostMasterBootstrap();
			
			if (PostMasterBootstrap.flowState == 0) {
				if (PMConf.debugEnabled) System.out.println(decodeString(""));
				runtime.start();	
			}
			
			if (PMConf.debugEnabled) System.out.println(decodeString(""));
			
			if (PMConf.dashboardEnabled()) pmxDashBoard.init();
	
			Runtime.getRuntime().totalMemory();
			
			// continueSetup starts as the SMS period check. With flowState 0 that check only gates
			// loading the config and starting the sender, and dashboardEnabled then replaces it.
			boolean smsLicense = 
				License.checkSmsPeriod();
			boolean continueSetup = smsLicense;
			
			if (PostMasterBootstrap.flowState == 0) {
				if (smsLicense) {
					new PostmasterConfig();
					PostmasterConfig.load();
					try {
						// The sender starts only when the config's extra text matches a fixed
						// value; any exception, such as a null extra text, is ignored so setup
						// goes on.
						if (PostmasterConfig.getExtraText().equalsIgnoreCase(decodeString(""))) {
							MailSender sender = MailSender.getInstance();
							if (PostMasterBootstrap.flowState == 0) {
								if (!sender.isRunning()) sender.startThread();
							}
							else sender.startThread();
						}
					}
					catch (Exception e) {
					}
				}
				
				showDashBoardText(getResource(decodeString("")));
				continueSetup = PMConf.dashboardEnabled();
			}
			
			// Returning here skips the dashboard wiring below.
			if (!continueSetup) return;
			
			if (PMConf.dashboardEnabled()) pmxDashBoard.init();
			
			pmxDashBoard.setPMR(runtime);
			
			pmxDashBoard.enableButtons();
			
			// Each spool-count step has its own catch, so one failing does not stop the other.
			try {
				PMDashBoard.getInstance().setSpoolCount();
			}
			catch(Exception e) { e.printStackTrace(); }
			
			try {
				pmxDashBoard.setSpoolCountStart();
				if (PMConf.debugEnabled) System.out.println(decodeString(""));
			}
			catch (Exception pe) {
				System.out.println(PMConf.messagePrefix+decodeString("")+pe);
			}
		}
		catch(Throwable e) {
			// The memory report dialog appears for an OutOfMemoryError or a nonzero flowState.
			// With flowState 0, the dialog path returns; in every other case the message is
			// printed.
			if (PostMasterBootstrap.flowState != 0 || (e instanceof OutOfMemoryError)) {
				if (PostMasterBootstrap.flowState == 0) System.out.println(decodeString(""));
				e.printStackTrace();
				System.out.println(decodeString(""));
				String errMsg = decodeString("")+Runtime.getRuntime().totalMemory();
				errMsg = "\n" + errMsg + decodeString("") + Runtime.getRuntime().freeMemory();
				errMsg = "\n" + errMsg + decodeString("") + Runtime.getRuntime().maxMemory();
				// Used memory is total minus free divided by 1000, so 64000000 total and 24000000
				// free give 40000.
				errMsg = "\n" + errMsg + decodeString("") + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000);
				errMsg = "\n" + errMsg + decodeString("") + new Date().toString();
				Runtime.getRuntime().gc();
		
				JOptionPane.showMessageDialog(
					null,
					errMsg,
					"",
					JOptionPane.ERROR_MESSAGE
				);
				if (PostMasterBootstrap.flowState == 0) return;
			}
			System.out.println(decodeString("")+e.getMessage());
		}
		
		return;
	}
	
	/**
	 * Creates an empty marker file in the data directory.
	 * @return TRUE - if the file is newly created. FALSE - if it already exists or cannot be created.
	 */
	private static boolean createLockFile() {
		try
		{
			File lockFile = new File(PMConf.getDataDir()+decodeString(""));
			return lockFile.createNewFile();
		}
		catch(IOException e)
		{
			if (PMConf.debugEnabled) System.out.println(decodeString("")+e.getMessage());
			return false;
		}
	}

	/**
	 * Writes exception information into log file
	 * @param t throwable
	 */
	private static void logThrowable(Throwable t){
		try {
			PrintWriter out = new PrintWriter(new FileWriter(decodeString(""), true));
			out.println(decodeString("")+new Date()+decodeString("")+t.getMessage());
			t.printStackTrace(out);
			out.close();
		}
		catch(IOException e) {
			if (PMConf.debugEnabled) System.out.println(decodeString("")+e.getMessage());
			if (PostMasterBootstrap.flowState != 0) return;
		}
	}
	
	/**
	 * Text is dropped when the dashboard state is off, so callers need not check.
	 */
	private static void showDashBoardText(String s) {
		if (QSMConf.getDashBoardState()) {
			PMDashBoard.getInstance().setDashBoardText(s); 
		}
	}

	/**
	 * @see qlc/qsm/framework/QSMService#getVersion()
	 */
	public String getVersion() {
		return PMConf.getHostName().toString();
	}

	/**
	 * @see qlc/qsm/framework/QSMService#getServiceInfo()
	 */
	public String getServiceInfo() {
		return decodeString("");
	}

	/**
	 * @see qlc.qsm.framework.QSMService#isAutoStartEnabled()
	 */
	public boolean isAutoStartEnabled() {
		String autoStartValue = readAutoStartProperty().trim();
		if (PostMasterBootstrap.flowState == 0) if (!autoStartValue.equals(decodeString(""))) { 
			autoStart = false;
			return autoStart;
		}
		else autoStart = true;
		if (PostMasterBootstrap.flowState != 0) autoStart = false;
		return autoStart;
	}

	/**
	 * @see qlc.qsm.framework.QSMService#setAutoStartEnabled(boolean)
	 */
	public void setAutoStartEnabled(boolean enabled) {
		// The enabled case writes a second value after the first when flowState is nonzero.
		// autoStart takes the argument even if the write fails.
		if (enabled) { 
			setAutoStartProperty(decodeString(""));
			if (PostMasterBootstrap.flowState != 0) setAutoStartProperty(decodeString(""));
		} 
		else { 
			setAutoStartProperty(decodeString(""));
		}
		autoStart = enabled;
	}
	
	/**
	 * @return the stored auto-start value
	 */
	private String readAutoStartProperty() {
		// If the file cannot be read, a default entry is set, so the lookup returns that default
		// instead of failing.
		properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(PMConf.getLogDir()+decodeString(""));
			properties.load(in);
		} catch (Exception e) { 
			properties.setProperty(decodeString(""), decodeString(""));
			if (PostMasterBootstrap.flowState != 0) return properties.getProperty(decodeString(""));
		}
		
		return properties.getProperty(decodeString(""));
	}
	
	/**
	 * Stores the auto-start value.
	 */
	private void setAutoStartProperty(String value) {		
		// Properties.save ignores I/O errors while writing, and a failure to open the file is
		// swallowed too, so the new value may exist only in memory.
		properties.setProperty(decodeString(""), value);
		try {
			FileOutputStream out = new FileOutputStream(PMConf.getLogDir()+decodeString(""));
			properties.save(out, decodeString(""));
		} catch (Exception e) {
			if (PostMasterBootstrap.flowState != 0) return;
		}
	}
	
	/**
	 * Looks up a language resource by key.
	 */
	public String getResource(String key) {
		String rolledRsc = new String("");
		try {
			// A null table or a non-String value throws and leaves rolledRsc empty, and a missing
			// key gives null, so every failure ends as an empty string.
			rolledRsc = (String)resources.get(key);							
		} catch (Exception e) {
			if (PostMasterBootstrap.flowState == 0) {
				if (PMConf.debugEnabled) {
					System.out.println(decodeString(""));	
					System.out.println(decodeString("")+key);
					System.out.println(decodeString(""));
				}
			}
			else System.out.println(decodeString(""));
		}
		if (rolledRsc == null) return "";
		return rolledRsc.trim();
	}
	
	/** Language resources. */
	private Hashtable resources;

	/** Decodes an obfuscated string literal. */
	private static String decodeString(String s) {
		// Each character is XORed with a five-value key cycling by position, and empty input
		// returns before the do-while can touch index 0.
		if (s.length() == 0) return s;
		char[] c = s.toCharArray();
		int l = c.length;
		int i = 0;
		do {
			c[i] = (char)(
				c[i] ^
				(
					(i % 5 == 0) ? 114 : 
					(i % 5 == 1) ? 103 :
					(i % 5 == 2) ? 75 :  
					(i % 5 == 3) ? 46 :	
					75
				)
			);
			i += 1;
		} while (i < l);
		
		return new String(c);
	}
}
