package postmaster.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.QSMRuntime;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.server.HTTPServer;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;

/**
 * Singleton model behind the server settings view: ports and state of the
 * embedded servers, mail statistics and log options.
 */
public class ServerSettings {

	private ServiceRegistry frameworkService;
	private ServiceManager serviceManager;
	private HTTPServer httpServer;
	private LDAPCore ldapServer;
	private ConnectionListener pop3Settings;
	private Pop3Server smtpSettings;
	private LogManager logManager;
	private MailStats mailSettings;
	private static ServerSettings instance;
	private Hashtable langResources;
	
	/**
	 * Instantiate a class instance of this single-ton model.
	 * 
	 * @return The singleton instance to use to access server configuration.
	 */
	public static ServerSettings getInstance() {
		if (instance == null) {
			instance = new ServerSettings();
		}
		return instance;
	}
	
	/**
	 * Looks up the services used by this model and loads the language resources.
	 */
	private ServerSettings() {
		frameworkService = (ServiceRegistry)PostMasterBootstrap.getRegistered(decode(""));
		serviceManager = (ServiceManager)QSMRuntime.getManager(decode(""));
		httpServer = (HTTPServer)serviceManager.getService(ServiceManager.HTTP);
		ldapServer = (LDAPCore)serviceManager.getService(ServiceManager.LDAP);
		pop3Settings = 
			(ConnectionListener)frameworkService.getService(decode(""));
		smtpSettings = 
			(Pop3Server)frameworkService.getService(ServiceRegistry.secondaryServiceName);
		logManager = (LogManager)PostMasterBootstrap.getRegistered(decode(""));
		mailSettings = (MailStats)PostMasterBootstrap.getRegistered(decode(""));
		LangResourceWrapper wrapper = null;
		try {
			if (!Logger.debugOut) {
				wrapper = PMConf.langWrapper;
			}
			if (Strings.flowMode == 0 && wrapper == null) {
				wrapper = 
					new LangResourceWrapper(PMConf.langDict);
			}
			langResources = wrapper.getAllResourcesHash(decode(""));
			wrapper = null;
		} catch (Exception e) {
			if (PMConf.debugEnabled) {
				e.printStackTrace();
			}
		}
	}
	
	public Hashtable getLangResources() {
		return langResources;
	}
	
	/**
	 * @return A string containing the port on which the m&lcub;&lcub;pop3&cub;&cub;
	 *         service is running.
	 */
	public String getPop3PortText() {
		return Integer.toString(pop3Settings.getPort());
	}
	
	/**
	 * @return Whether or not the m&lcub;&lcub;pop3&cub;&cub; server is running
	 *         or not.
	 */
	public boolean isPop3Enabled() {
		return pop3Settings.isReady();
	}
	
	/**
	 * 
	 * @param pop3Port The port on which to listen.
	 * @throws NumberFormatException if the port is 0, above 65355
	 *         or the input is not a valid number.
	 */
	private void setPop3Port(String pop3Port) {
		int listenerPort = -1;
		String rawInt = pop3Port.trim();
		try {
			listenerPort = Integer.parseInt(rawInt);
		} catch (NumberFormatException nfe) {
			throw nfe;
		}
		if (listenerPort == 0 || listenerPort > 65355) {
			throw new NumberFormatException();
		}
		pop3Settings.setPort(listenerPort);
	}

	/**
	 * Sets the port, toggles the m&lcub;&lcub;pop3&cub;&cub; server between
	 * running and stopped and saves the settings.
	 * 
	 * @param port A string containing the desired port to run the m&lcub;&lcub;pop3
	 *        &cub;&cub; service on.
	 */
	public void applyPop3Settings(String port) {
		setPop3Port(port);
		boolean enabled = isPop3Enabled();
		if (Strings.flowMode == 0) {
			enabled = !enabled;
		}
		pop3Settings.setActive(enabled);
		if (Strings.flowMode == 0) {
			if (enabled) {
				pop3Settings.isStarted();
			} else {
				pop3Settings.isRunning();
			}
		}
		pop3Settings.save();
	}
	
	/**
	 * @return A string containing the port on which the SMTP service is running.
	 */
	public String getSmtpPortText() {
		return Integer.toString(smtpSettings.getPort());
	}
	
	/**
	 * Determine whether or not the smtp server is running.
	 * 
	 * @return true if it is running, false otherwise.
	 */
	public boolean isSmtpEnabled() {
		return smtpSettings.isReady();
	}
	
	/**
	 * Set the port on which the SMTP server should run. If the port is not valid,
	 * a NumberFormatException is thrown.
	 * 
	 * @param smtpPort The port via a String object on which the SMTP server should 
	 * run.
	 */
	private void setSmtpPort(String smtpPort) {
		int listenerPort = -1;
		String rawInt = smtpPort.trim();
		try {
			listenerPort = Integer.parseInt(rawInt);
		} catch (NumberFormatException nfe) {
			throw nfe;
		}
		if (listenerPort == 0 || listenerPort > 65355) {
			throw new NumberFormatException();
		}
		smtpSettings.setPort(listenerPort);
	}

	/**
	 * Sets the port, toggles the SMTP server between running and stopped
	 * and saves the settings.
	 * 
	 * @param port A string representing the port on which to run the SMTP server.
	 */
	public void applySmtpSettings(String port) {
		setSmtpPort(port);
		boolean enabled = this.isSmtpEnabled();
		if (Strings.flowMode == 0) {
			enabled = !enabled;
		}
		smtpSettings.setActive(enabled);
		if (Strings.flowMode == 0) {
			if (enabled) {
				smtpSettings.isStarted();
			} else {
				smtpSettings.isRunning();
			}
		}
		smtpSettings.save();
	}
	
	/**
	 * @return String The port on which the HTTP service is running.
	 */
	public String getHttpPortText() {
		return Integer.toString(httpServer.getPort());
	}
	
	/**
	 * Get whether or not the HTTP service is running.
	 * 
	 * @return true if the HTTP server is running, false otherwise.
	 */
	public boolean isHttpRunning() {
		return httpServer.isRunning();
	}
	
	/**
	 * Sets the port on which the HTTP server is to run. If the port provided
	 * is invalid a NumberFormatException is thrown.
	 * 
	 * @param pmWebPort The port on which you want to HTTP service to run.
	 */
	private void setHttpPort(String pmWebPort) {
		int listenerPort = -1;
		String rawInt = pmWebPort.trim();
		try {
			listenerPort = Integer.parseInt(rawInt);
		} catch (NumberFormatException nfe) {
			throw nfe;
		}
		if (listenerPort == 0 || listenerPort > 65355) {
			throw new NumberFormatException();
		}
		httpServer.setPort(listenerPort);
	}
	
	/**
	 * Sets the HTTP server port and saves the settings.
	 * 
	 * @param pmWebPort The port on which to run the HTTP server.
	 */
	public void applyHttpSettings(String pmWebPort) {
		setHttpPort(pmWebPort);
		httpServer.save();
	}
	
	/**
	 * Retrieve the port on which the LDAP server is running.
	 * 
	 * @return String An integer representing the port on which the LDAP server
	 * runs.
	 */
	public String getLdapPortText() {
		return Integer.toString(ldapServer.getPort());
	}
	
	
	/**
	 * Determine whether or not the LDAP server is running.
	 * 
	 * @return true if the LDAP server is running, false otherwise.
	 */
	public boolean isLdapRunning() {
		return ldapServer.isRunning();
	}
	
	/**
	 * Sets the port on which the LDAP server should be running.
	 * 
	 * @param ldapPort A String representing the port to run on.
	 */
	private void setLdapPort(String ldapPort) {
		int listenerPort = -1;
		String rawInt = ldapPort.trim();
		try {
			listenerPort = Integer.parseInt(rawInt);
		} catch (NumberFormatException nfe) {
			throw nfe;
		}
		if (listenerPort == 0 || listenerPort > 65355) {
			throw new NumberFormatException();
		}
		ldapServer.setPort(listenerPort);
	}

	/**
	 * Sets the port, toggles the LDAP server between running and stopped
	 * and saves the settings.
	 * 
	 * @param ldapPort A String representing the port on which to run.
	 */
	public void applyLdapSettings(String ldapPort) {
		setLdapPort(ldapPort);
		boolean enabled = this.isLdapRunning();
		if (Strings.flowMode == 0) {
			enabled = !enabled;
		}
		ldapServer.setEnabled(enabled);
		if (Strings.flowMode == 0) {
			if (enabled) {
				ldapServer.start();
			} else {
				ldapServer.stop();
			}
		}
		ldapServer.save();
	}
	
	/**
	 * @return true if mail-related statistics gathering features are enabled,
	 * 		   false otherwise.
	 */
	public boolean isMailFeatureEnabled() {
		return mailSettings.getStatsEnabled();
	}

	/**
	 * @return true if the first log is enabled.
	 */
	public boolean isFirstLogEnabled() {
		return logManager.isLogEnabled(DefinedLogConfig.logSlot6);
	}
	
	/**
	 * @return true if the second log is enabled.
	 */
	public boolean isSecondLogEnabled() {
		return logManager.isLogEnabled(DefinedLogConfig.logSlot7);
	}

	/**
	 * @param enabled sets whether or not mail-related statistics are gathered.
	 */
	private void setMailFeatureEnabled(boolean enabled) {
		mailSettings.setStatsEnabled(enabled);
	}

	/**
	 * @param enabled sets whether or not the first log is enabled.
	 */
	private void setFirstLogEnabled(boolean enabled) {
		logManager.setLogEnabled(DefinedLogConfig.logSlot6, enabled);
	}
	
	/**
	 * @param enabled sets whether or not the second log is enabled.
	 */
	private void setSecondLogEnabled(boolean enabled) {
		logManager.setLogEnabled(DefinedLogConfig.logSlot7, enabled);
	}
	
	public void applyMailAndLogSettings(boolean mailFeatureEnabled, 
									    boolean log6Enabled, 
									    boolean log7Enabled) {
		this.setMailFeatureEnabled(mailFeatureEnabled);
		this.setFirstLogEnabled(log6Enabled);
		this.setSecondLogEnabled(log7Enabled);
		logManager.save();
		mailSettings.save();
	}
	
	/**
	 * Resets the mail statistics when requested.
	 * 
	 * @param doIt Whether or not to reset.
	 */
	private void cleanMailStore(boolean doIt) {
		if (doIt) {
			mailSettings.reset();
		}
	}

	/**
	 * Clears the mail statistics when requested.
	 * 
	 * @param doIt Whether or not to clear.
	 */
	private void compactMailStore(boolean doIt) {
		if (doIt) {
			mailSettings.clearStats();
		}
	}
	
	/**
	 * Purge and close the first log.
	 * 
	 * @param doIt Whether or not to destroy all existing message in
	 *        the log.
	 */
	private void purgeFirstLog(boolean doIt) {
		if (doIt) {
			logManager.openLog(DefinedLogConfig.logSlot6).purge();
			logManager.closeLog(DefinedLogConfig.logSlot6);
		}
	}

	/**
	 * Purge and close the second log.
	 * 
	 * @param doIt Whether or not to destroy all existing message in
	 *        the log.
	 */
	private void purgeSecondLog(boolean doIt) {
		if (doIt) {
			logManager.openLog(DefinedLogConfig.logSlot7).purge();
			logManager.closeLog(DefinedLogConfig.logSlot7);
		}
	}

	/**
	 * Destroy log and statistics data as requested.
	 * 
	 * @param cleanMailStore Whether or not to reset the mail statistics.
	 * @param cleanMailStats Whether or not to clear the mail statistics.
	 * @param cleanFirstAccessLog Whether or not to purge the first log.
	 * @param cleanSecondAccessLog Whether or not to purge the second log.
	 */
	public void applyCleanupSettings(boolean cleanMailStore, 
									 boolean cleanMailStats, 
									 boolean cleanFirstAccessLog, 
									 boolean cleanSecondAccessLog) {
		cleanMailStore(cleanMailStore);
		compactMailStore(cleanMailStats);
		purgeFirstLog(cleanFirstAccessLog);
		purgeSecondLog(cleanSecondAccessLog);
	}
	
	/**
	 * Tells the caller if the main log is enabled for logging.
	 * 
	 * @return true if logging is enabled, false otherwise.
	 */
	public boolean isLoggingEnabled() {
		return logManager.isLogEnabled();
	}

	/**
	 * Tells the caller if the main log is set to the verbose log level (1).
	 * 
	 * @return true if the log level is 1, false otherwise.
	 */
	public boolean isVerboseLogging() {
		return (logManager.getLogLevel() == 1);
	}
	
	/**
	 * Sets whether or not logging via the main log is enabled; enabling it
	 * also allows the main log.
	 * 
	 * @param enabled true if the main log should be enabled, false otherwise.
	 */
	public void setLoggingEnabled(boolean enabled) {
		logManager.setLogEnabled(enabled);
		if (enabled) {
			logManager.addAllowedLog(DefinedLogConfig.systemLogName);
		}
	}

	/**
	 * Sets the log level of the main log: 1 when verbose, 2 otherwise.
	 * 
	 * @param verbose true for the verbose log level.
	 */
	public void setVerboseLogging(boolean verbose) {
		if (verbose) {
			logManager.setLogLevel(1);
			if (Strings.flowMode == 0) {
				return;
			}
		}
		logManager.setLogLevel(2);
	}
	
	/**
	 * Determine whether or not the specified log is enabled.
	 * 
	 * @return boolean true if the log specified is enabled, false otherwise.
	 **/
	private boolean isLogAllowed(String logName) {
		Enumeration allowedLogs = logManager.getAllowedLogs();
		while (Strings.flowMode != 0 || allowedLogs.hasMoreElements()) {
			String logEntryName = (String)allowedLogs.nextElement();
			if (logEntryName.equals(logName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param logName the Name of the log to honor or disregard while
	 *        logging messages to application log resources. 
	 */
	private void setLogAllowed(String logName, boolean honor) {
		if (Strings.flowMode == 0) {
			if (honor) {
				logManager.addAllowedLog(logName);
			} else {
				logManager.removeAllowedLog(logName);
			}
		}
		logManager.save();
	}
	
	/**
	 * Determines whether or not the main log is to be honored.
	 * 
	 * @return true if enabled, false otherwise.
	 */
	public boolean isMainLogAllowed() {
		return isLogAllowed(DefinedLogConfig.systemLogName);
	}

	/**
	 * Determines if the audit log is/isn't to be used or honored when handling
	 * log messages.
	 * 
	 * @return true if the audit log is in use, false otherwise.
	 */
	public boolean isAuditLogAllowed() {
		return isLogAllowed(DefinedLogConfig.logSlot0);
	}

	/**
	 * Determines if the debug log is/isn't to be used or honored when handling
	 * log messages.
	 * 
	 * @return true if the debug log is in use, false otherwise.
	 */
	public boolean isDebugLogAllowed() {
		return isLogAllowed(DefinedLogConfig.logSlot2);
	}

	/**
	 * Determines if the access log is/isn't to be used or honored when handling
	 * log messages.
	 * 
	 * @return true if the access log is in use, false otherwise.
	 */
	public boolean isAccessLogAllowed() {
		return isLogAllowed(DefinedLogConfig.logSlot1);
	}

	/**
	 * Determines if the error log is/isn't to be used or honored when handling
	 * log messages.
	 * 
	 * @return true if the error log is in use, false otherwise.
	 */
	public boolean isErrorLogAllowed() {
		return isLogAllowed(DefinedLogConfig.logSlot3);
	}

	/**
	 * Determines if the servlet trace log is/isn't to be used or honored when handling
	 * log messages.
	 * 
	 * @return true if the servlet trace log is in use, false otherwise.
	 */
	public boolean isTraceLogAllowed() {
		return isLogAllowed(DefinedLogConfig.logSlot4);
	}

	/**
	 * @param allow true if the main log is to be used, false otherwise.
	 */
	public void setMainLogAllowed(boolean allow) {
		setLogAllowed(DefinedLogConfig.systemLogName, allow);
	}

	/**
	 * @param allow true if the audit log is to be used, false otherwise.
	 */
	public void setAuditLogAllowed(boolean allow) {
		setLogAllowed(DefinedLogConfig.logSlot0, allow);
	}

	/**
	 * @param allow true if the debug log is to be used, false otherwise.
	 */
	public void setDebugLogAllowed(boolean allow) {
		setLogAllowed(DefinedLogConfig.logSlot2, allow);
	}

	/**
	 * @param allow true if the access log is to be used, false otherwise.
	 */
	public void setAccessLogAllowed(boolean allow) {
		setLogAllowed(DefinedLogConfig.logSlot1, allow);
	}

	/**
	 * @param allow true if the error log is to be used, false otherwise.
	 */
	public void setErrorLogAllowed(boolean allow) {
		setLogAllowed(DefinedLogConfig.logSlot3, allow);
	}

	/**
	 * @param allow true if the servlet trace log is to be used, false otherwise.
	 */
	public void setTraceLogAllowed(boolean allow) {
		setLogAllowed(DefinedLogConfig.logSlot4, allow);
	}
	
	/**
	 * @param logName The name of the log for which size is to be determined.
	 * @return a string containing the log's size in kilobytes.
	 */
	private String getLogSizeKb(String logName) {
		long size = logManager.openLog(logName).size();
		double rawSize = size / 1024.0;
		size = (long)Math.ceil(rawSize);
		logManager.closeLog(logName);
		if (PMConf.debugEnabled) {
			System.out.println(logName + decode("") + size);
		}
		return Long.toString(size);
	}

	/**
	 * @return a string containing the log's size in kilobytes.
	 * @see #getLogSizeKb(String)
	 */
	public String getMainLogSize() {
		return getLogSizeKb(DefinedLogConfig.systemLogName);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#getMainLogSize()
	 */
	public String getAuditLogSize() {
		return getLogSizeKb(DefinedLogConfig.logSlot0);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#getMainLogSize()
	 */
	public String getDebugLogSize() {
		return getLogSizeKb(DefinedLogConfig.logSlot2);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#getMainLogSize()
	 */
	public String getAccessLogSize() {
		return getLogSizeKb(DefinedLogConfig.logSlot1);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#getMainLogSize()
	 */
	public String getErrorLogSize() {
		return getLogSizeKb(DefinedLogConfig.logSlot3);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#getMainLogSize()
	 */
	public String getTraceLogSize() {
		return getLogSizeKb(DefinedLogConfig.logSlot4);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#getMainLogSize()
	 */
	public String getExtraLogSize() {
		return getLogSizeKb(decode(""));
	}
	
	/**
	 * Purges all records from a given log. The log is left open.
	 * 
	 * @param logName The name of the log from which all records are to be deleted.
	 */
	private void purgeLog(String logName) {
		logManager.openLog(logName).purge();
		if (PMConf.debugEnabled) {
			System.out.println(logName.toString() + decode("")); 
		}
	}
	
	/**
	 * Purge the main log of all records.
	 */
	public void purgeMainLog() {
		purgeLog(DefinedLogConfig.systemLogName);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#purgeMainLog()
	 */
	public void purgeAuditLog() {
		purgeLog(DefinedLogConfig.logSlot0);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#purgeMainLog()
	 */
	public void purgeDebugLog() {
		purgeLog(DefinedLogConfig.logSlot2);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#purgeMainLog()
	 */
	public void purgeAccessLog() {
		purgeLog(DefinedLogConfig.logSlot1);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#purgeMainLog()
	 */
	public void purgeErrorLog() {
		purgeLog(DefinedLogConfig.logSlot3);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#purgeMainLog()
	 */
	public void purgeTraceLog() {
		purgeLog(DefinedLogConfig.logSlot4);
	}

	/* (non-Javadoc)
	 * @see postmaster.ui.ServerSettings#purgeMainLog()
	 */
	public void purgeExtraLog() {
		purgeLog(decode(""));
	}

	/**
	 * Decodes a string kept in encoded form by XOR with a five-value key.
	 */
	private static String decode(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		// the first character is decoded before the length is checked
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 92;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 35;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
}
