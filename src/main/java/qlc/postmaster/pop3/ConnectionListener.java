/*
 * Runs a listening socket service: the constructor opens a log and loads localised text,
 * loadSettings/load/setPort fill the static settings, and isStarted binds a ServerSocket and, when
 * mode is 0, starts a daemon thread running run(). That thread accepts clients, filters them
 * through a network ACL and hands each accepted SocketConnection to a new SmtpSessionHandler.
 * isRunning stops the loop by clearing the shared running flag and joining the thread, and both
 * start and stop paths push status to the dashboard, QSM window or MailProgressMonitor. Most
 * settings are static, so every instance shares them.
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
import qlc.postmaster.framework.AccessConfig;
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

public class ConnectionListener implements ServiceStatus, Configurable,
		Initialisable, Runnable {
	private PMDashBoard dashBoard;
	/**
	 * Listening port, set by load (2500), loadSettings, setPort or resetDefaults (25); isStarted
	 * binds whatever value it holds at that moment.
	 */
	private int port;

	private ServerSocket serverSocket;
	private Logger logger;
	/**
	 * Flag indicating if server is enabled or not
	 */
	private static boolean enabled = false;
	/**
	 * These flags and limits are static, so a loadSettings or setter call on any instance changes
	 * what every instance's accept loop passes to new session handlers.
	 */
	private static boolean relayAllowed = false; // whether relaying is allowed
	private static boolean authRequired = false; // whether authentication is
													// required

	private static volatile boolean running = false;
	private static Configuration configuration = null;
	private static int maxConnections;

	private static Thread serverThread = null;
	private SocketStatusWriter statusWriter;

	/**
	 * Static and overwritten by each constructor call; stays null if the lookup in the constructor
	 * fails, which getResource tolerates.
	 */
	private static Hashtable resources;
	private static String serviceName = new StringBuffer().append(PMConf.getLogDir()).append(decodeString("")).toString();
	private boolean started;
	
	/**
	 * Each method copies this into a local once, so a change mid-call does not switch branches; 0
	 * selects the full path with thread start, dashboard and ACL logic.
	 */
	public static int mode = 0;

	/**
	 * Any failure while loading resources is swallowed, so construction still succeeds and
	 * getResource then falls back to empty text.
	 */
	public ConnectionListener() {
		int mode0 = mode;
		
		serverSocket = null;
		logger = ((LogManager) PostMasterBootstrap.getRegistered(decodeString(""))).openLog(DefinedLogConfig.listenerLog);

		if (mode0 == 0) {
			statusWriter = SocketStatusWriter.getInstance();
			if (QSMConf.getDashBoardState())
				dashBoard = PMDashBoard.getInstance();
		} else {
			dashBoard = PMDashBoard.getInstance();
		}

		try {
			LangResourceWrapper langWrapper = null;
			if (!Logger.debugOut) {
				langWrapper = PMConf.langWrapper;
			}

			if (mode0 == 0) {
				if (langWrapper == null)
					langWrapper = new LangResourceWrapper(PMConf.langDict);
			}

			resources = langWrapper.getAllResourcesHash(decodeString(""));
		} catch (Exception e) {
		}
	}

	// Interface ServiceStatus methods

	/*
	 * Starts a new ServerSocket to listen for connection.
	 * 
	 * @see qlc.postmaster.framework.ServiceStatus#isStarted()
	 */
	public boolean isStarted() {
		// Despite the name, this binds the server socket and, in mode 0, launches the accept
		// thread. In mode 0 it refuses to start unless enabled is true; in any other mode the gate
		// is PMConf.debugEnabled instead.
		int mode0 = mode;
		boolean debug = PMConf.debugEnabled;

		if (mode0 == 0) {
			if (debug)
				System.out.println(decodeString(""));
			debug = enabled;
		}

		if (!debug)
			return false;

		if (PMConf.debugEnabled)
			System.out.println(decodeString(""));

		try {
			serverSocket = new ServerSocket(port);
			// The 1500 ms accept timeout makes accept return regularly so run() can see running
			// cleared; without it isRunning's join could block until a client connects.
			serverSocket.setSoTimeout(1500);
		} catch (IOException e) {
			// Bind failed: in mode 0 the failure is logged and shown as status and false is
			// returned; in other modes the return value is just PMConf.debugEnabled.
			boolean debug1 = PMConf.debugEnabled;
			if (mode0 == 0) {
				if (debug1)
					System.out.println(decodeString("") + port);

				logger.log(4, decodeString("") + port);
				setStatus(getResource(decodeString("")) + decodeString("") + port + "");
				debug1 = false;
			}

			return debug1;

		}

		// display and update dashboard, if required
		int state = PMConf.debugEnabled ? 1 : 0;
		if (mode0 == 0) {
			if (state != 0)
				System.out.println(decodeString(""));

			// Start the thread to listen for incoming connections
			serverThread = new Thread(this, decodeString(""));
			serverThread.setDaemon(true);
			// running must be true before start(), otherwise the new thread could test the flag
			// first and leave its loop at once.
			running = true;
			serverThread.start();
		}

		try {
			if (mode0 == 0) {
				state = QSMConf.getDashBoardState() ? 1 : 0;

				if (state != 0) {
					QSMWindow.getInstance().addQSMSubService(
							decodeString(""),
							new StringBuffer()
									.append(decodeString(""))
									.append(getPort()).toString(), running);
				}
				QSMConf.AddServiceStatus(
						decodeString(""),
						new StringBuffer()
								.append(decodeString(""))
								.append(port)
								.append(decodeString("")).toString());
				state = PMConf.dashboardEnabled() ? 1 : 0;

				if (state != 0) {
					if (dashBoard == null)
						dashBoard = PMDashBoard.getInstance();
					dashBoard.getSMTPStatus(running, getPort());
					// Dropping the reference makes the next status update fetch the instance
					// again; this branch returns before MailProgressMonitor is touched.
					dashBoard = null;
					return true;
				}
				// Update the progress monitor with status information
				MailProgressMonitor.recvStatusVisible = running;

				state = getPort();
			}

			// In mode 0 this is the port, so with port 25 recvStatusValue becomes 25; in other
			// modes it keeps the 0/1 debug value computed above.
			MailProgressMonitor.recvStatusValue = state;
			return true;
		} catch (Exception e) {
			System.out.println(decodeString("") + e);
		}

		return true;
	}

	/*
	 * Implements the Runnable run() method.
	 */
	public void run() {
		int mode0 = mode;

		setStatus(getResource(decodeString("")) + decodeString("") + port + "");
		QSM.setSplashFooter(getResource(decodeString("")) + decodeString("") + port + "");
		logger.log(6, decodeString(""));

		// Loops until isRunning clears running; the flag is checked at least once per accept
		// timeout.
		while (running) {
			Socket clientSocket;
			try {
				// An IOException here includes the socket timeout raised every 1.5 s, which just
				// loops back to check the flag.
				clientSocket = serverSocket.accept();
			} catch (IOException e) {
				// accept timed out; check the running flag again
				continue;
			}

			try {
				// Start a new SMTP listener thread when a socket is available
				AclConfig.getInstance().getHostAcl();
				SocketConnection sockConn = new SocketConnection(clientSocket);
				
				// check host ACL
				NetworkACL addressACL = null;
				// Mode 0 ACL choice: the recipient ACL when auto-start is set, else the host ACL
				// when host filtering is enabled, else none, in which case every client passes.
				if (mode0 == 0) {
					if (AclConfig.getInstance().isAutoStart())
						addressACL = AclConfig.getInstance().getRecipientAcl();
					else if (AclConfig.getInstance().isHostAclEnabled())
						addressACL = AclConfig.getInstance().getHostAcl();
				} else {
					addressACL = AclConfig.getInstance().getHostAcl();
				}

				boolean hostCheckOK = false;

				if (mode0 == 0) {
					if (addressACL != null)
						hostCheckOK = addressACL
								.check(sockConn.getRemote());
				} else {
					hostCheckOK = addressACL.check(sockConn.getRemote());
				}

				boolean trace = hostCheckOK;
				if (mode0 == 0) {
					// A rejected client is sent one line and closed, and the loop moves to the
					// next accept without building a session handler.
					if (addressACL != null && !hostCheckOK) {
						
						setStatus(getResource(decodeString(""))
								+ " " + sockConn.getRemote().getHostAddress());
						logger.log(6,
								decodeString("") + sockConn.getRemote().getHostAddress());

						try {
							sockConn.println(decodeString(""));
							sockConn.closeSocket();
						} catch (IOException e) {
						}

						continue;
					}
					
					setStatus(getResource(decodeString(""))
							+ " " + sockConn.getRemote().getHostAddress());
					logger.log(6,
							decodeString("") + sockConn.getRemote().getHostAddress());

					if (PMConf.debugEnabled)
						System.out.println(decodeString(""));
					trace = PMConf.debugEnabled;
				}
				if (trace)
					System.out.println(decodeString("") + System.currentTimeMillis());

				// The handler instance is not kept here; it receives the connection and a snapshot
				// of the shared limits, relay, inbound-rule and auth settings at accept time.
				new SmtpSessionHandler(
						sockConn, maxConnections, relayAllowed,
						AccessConfig.getInstance().getInboundRules(),
						AccessConfig.getInstance().isInboundEnabled(),
						authRequired); 
			} catch (IOException ioe) {
				logger.log(decodeString(""));

				if (PMConf.debugEnabled)
					ioe.printStackTrace();
			}
		}

		// Reached only after running is false; closing the socket here frees the port so a later
		// isStarted can bind it again.
		try {
			serverSocket.close();
		} catch (IOException e) {
			logger.log(decodeString("") + port);
		}
		running = false;
		serverThread = null;
		System.out.println(PMConf.consolePrefix + decodeString(""));

		setStatus(getResource(decodeString("")));
		logger.log(6, decodeString(""));
	}

	/**
	 * Despite the name, this stops the listener: in mode 0 it clears running and waits for the
	 * accept thread, up to roughly one accept timeout, then reports the stopped state. It always
	 * returns true.
	 */
	public boolean isRunning() {
		int mode0 = mode;
		int state = 0;

		if (mode0 == 0) {
			running = false;
			if (serverThread != null) {
				try {
					serverThread.join();
				} catch (InterruptedException e) {
				}
				serverThread = null;
			}
		}

		// display and update dashboard
		try {
			if (mode0 == 0)
				state = QSMConf.getDashBoardState() ? 1 : 0;

			if (state != 0)
				QSMWindow.getInstance().addQSMSubService(
						decodeString(""),
						new StringBuffer()
								.append(decodeString(""))
								.append(getPort()).toString(), running);

			state = PMConf.dashboardEnabled() ? 1 : 0;

			if (mode0 == 0) {
				if (state != 0) {
					// Update the dashboard with the stopped status
					if (dashBoard == null)
						dashBoard = PMDashBoard.getInstance();
					dashBoard.getSMTPStatus(running, getPort());
					dashBoard = null;
				} else {
					// Update the progress monitor with status information
					MailProgressMonitor.recvStatusVisible = running;
					MailProgressMonitor.recvStatusValue = getPort();
				}
			} else {
				// In non-zero modes this stores the 0/1 dashboard-enabled value, not the port.
				MailProgressMonitor.recvStatusValue = state;
			}
		} catch (Exception e) {
			System.out.println(decodeString("") + e);
		}

		QSMConf.AddServiceStatus(
				decodeString(""),
				new StringBuffer()
						.append(decodeString(""))
						.append(port)
						.append(decodeString("")).toString());

		return true;
	}

	/**
	 * Stops then starts again; isRunning always returns true, so the result is whatever isStarted
	 * returns.
	 */
	public boolean isStopped() {
		boolean ret = isRunning();
		if (ret) {
			ret = isStarted();
		}
		return ret;
	}

	public boolean isActive() {
		return true;
	}

	public boolean printStatus(PrintWriter pw) {

		return true;
	}

	// Interface Configurable methods

	private static void setStatus(String status) {
		StringValueHolder.getInstance().setValue(status);
	}

	/**
	 * The given configuration is not read; this fixes the port at 2500 and sets the recipient ACL
	 * to GRANT mode.
	 */
	public boolean load(Configuration theConfig) {
		port = 2500;

		AclConfig.getInstance().getRecipientAcl().setMode(NetworkACL.GRANT);

		return true;
	}

	public boolean load() {
		return false;
	}

	/**
	 * Reads enabled, relay, auth, port and max connections in that order; if any read throws, all
	 * five take fallback values, overwriting any already read, and true is still returned.
	 */
	public boolean loadSettings(IniFile inifile) {
		try {
			enabled = inifile
					.getValueAsBoolean(
							decodeString(""),
							decodeString(""));

			relayAllowed = inifile
					.getValueAsBoolean(
							decodeString(""),
							decodeString(""));

			authRequired = inifile
					.getValueAsBoolean(
							decodeString(""),
							decodeString(""));

			port = inifile
					.getValueAsInt(
							decodeString(""),
							decodeString(""));

			maxConnections = inifile
					.getValueAsInt(
							decodeString(""),
							decodeString(""));
		} catch (Exception e) {
			port = 25;

			maxConnections = 10;
			relayAllowed = false;
			authRequired = false;
			enabled = true;
			if (PMConf.debugEnabled) {
				e.printStackTrace();
			}
		}

		logger.log(decodeString(""));

		return true;
	}

	/**
	 * Clears the given configuration, writes default entries and then mirrors the same numbers
	 * (port 25, 10 connections) into the static fields through resetDefaults.
	 */
	private boolean resetConfiguration(Configuration config) {
		config.clear();

		config.setAttribute(decodeString(""), false);
		config.setAttribute(decodeString(""), false);
		config.setAttribute(decodeString(""), true);
		config.addValue(decodeString(""), decodeString(""));
		config.addValue(decodeString(""), 25);
		config.addValue(decodeString(""), 10);
		resetDefaults();

		return true;
	}

	private void resetDefaults() {
		relayAllowed = false;
		authRequired = false;
		enabled = true;
		port = 25;
		maxConnections = 10;
	}

	/**
	 * Delegates saving to the registered ServiceRegistry and returns its result.
	 */
	public boolean save() {
		return ((ServiceRegistry) PostMasterBootstrap.getRegistered(decodeString(""))).save();
	} 
	
	/**
	 * Writes the entries in sequence; an exception stops the remaining writes, leaves earlier ones
	 * in place, and true is still returned.
	 */
	public boolean saveSettings(IniFile inifile) {
		try {
			inifile.setValue(decodeString(""),
					decodeString(""), enabled);

			inifile.setValue(decodeString(""),
					decodeString(""), decodeString(""));

			inifile.setValue(decodeString(""),
					decodeString(""), port);

			inifile.setValue(decodeString(""),
					decodeString(""), relayAllowed);

			inifile.setValue(decodeString(""),
					decodeString(""), authRequired);

			inifile.setValue(decodeString(""),
					decodeString(""), maxConnections);

		} catch (Exception e) {
			if (PMConf.debugEnabled) {
				e.printStackTrace();
			}
		}

		return true;
	}

	// Interface Initialisable methods

	public boolean init() {

		// Do nothing - we initialise in the constructor above

		return true;
	}

	public boolean destroy() {
		// Stopping first joins the accept thread, so its final log calls finish before the log is
		// closed.
		isRunning();
		((LogManager) PostMasterBootstrap.getRegistered(decodeString(""))).closeLog(DefinedLogConfig.listenerLog);

		return true;
	}

	// Accessor Methods
	public void setPort(int serverPort) {
		port = serverPort;
	}

	public int getPort() {
		return port;
	}

	public boolean isFailed() {
		// Returns the enabled flag that setActive and loadSettings set and that isStarted checks
		// in mode 0.
		return enabled;
	}

	public void setActive(boolean active) {
		enabled = active;
	}

	public void setRelayAllowed(boolean on) {
		relayAllowed = on;
	}

	public boolean isRelayAllowed() {
		return relayAllowed;
	}

	public boolean isAuthRequired() {
		return authRequired;
	}

	public void setAuthRequired(boolean on) {
		authRequired = on;
	}

	public boolean isReady() {
		// True from just before the accept thread starts until isRunning clears it or run() exits.
		return running;
	}

	// windows resource methods

	/**
	 * Gets the localised resource for the given key.
	 * 
	 * @param rsrcKey
	 *            resource key
	 * @return the trimmed resource text, or an empty string if it is missing
	 */
	public String getResource(String rsrcKey) {
		// Returns a trimmed value, or "" for a missing key; a null resources table raises an
		// exception that is caught, so that case also yields "".
		int mode0 = mode;
		String value = "";
		try {
			value = (String) resources.get(rsrcKey);
		} catch (Exception e) {
			if (mode0 == 0) {
				if (PMConf.debugEnabled) {
					System.out.println(decodeString(""));
					System.out.println(decodeString("")
							+ rsrcKey);
					System.out.println(decodeString(""));
				}
			} else {
				System.out.println(decodeString(""));
			}
		}
		if (value == null)
			return "";
		return value.trim();
	}
	
	// Decodes an embedded string by XOR-ing each char with a repeating five-value key.
	private static String decodeString(String str) {
        // A zero-length input is returned at once, which also stops the do-while below from
        // indexing an empty array.
        if (str.length() == 0) return str;
        char[] strToCharArr = str.toCharArray();
        int i = 0;
        do {
            // The key slot is the index mod 5, so index 6 uses the slot-1 value 41; since XOR
            // undoes itself, applying this twice restores the input.
            switch(i%5) {
                case 0: strToCharArr[i] = (char) (strToCharArr[i] ^ 3);
                    break;
                case 1: strToCharArr[i] = (char) (strToCharArr[i] ^ 41);
                    break;
                case 2: strToCharArr[i] = (char) (strToCharArr[i] ^ 48);
                    break;
                case 3: strToCharArr[i] = (char) (strToCharArr[i] ^ 17);
                    break;
                default: strToCharArr[i] = (char) (strToCharArr[i] ^ 56);
            }
            i++;
        } while (i < strToCharArr.length);
        return new String(strToCharArr);
    }
}
