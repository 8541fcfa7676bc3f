/*
 * Stores monthly mail counters for the whole system and for each account through a pooled JDBC
 * connection, and reads them back for one month, summed over a list of months, or summed over a
 * month range. loadIniSettings must run first: it registers the connection pool, falling back to
 * built-in pool values and writing them back when the pool settings cannot be read, then runs the
 * table check and loads the enable flags and the period string. updateAllStats and refreshStats
 * write the system statistics and each flagged account's mailbox statistics under the current year
 * and month, trying an update first and inserting when nothing matched. Account lookups go through
 * the MailStore that initAccounts stores, so that call must come before any per-account read or
 * write. The enable flags and the period are the shared state that saveSettings, resetDatabase,
 * buildPeriod and parsePeriod read or rewrite.
 */
package qlc.postmaster.mail.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.QSMConf;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.config.WriteConfiguration;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.connpool.ConnectionPoolConf;

/** 
 * Keeps the monthly mail statistics of the system and of each account in a database.
 */
 
public class MailStats implements Configurable {
/**
 * Copied once from Logger.debugOut when the class loads.
 */
private static final boolean debugOut = Logger.debugOut;
		private MailStatistics statsEntry;
		private Hashtable cache;
		private LogManager logManager;
		private Logger logger;
		private WriteConfiguration writeConfig;
	
	private boolean pagesEnabled;
	
	private boolean hitsEnabled;
	
	private boolean bytesEnabled;
	
	/**
	 * Master switch: while MailProgressMonitor.stepCounter is zero, updateAllStats does nothing if
	 * this is false. setStatsEnabled copies its value into the three flags above, but their own
	 * setters never change it.
	 */
	private boolean statsEnabled;

	private Element element = null;

	private static String configPath = PMConf.getLogDir() + decode("");

	Configuration configuration;

	/**
	 * Set by initAccounts and read by getAccountId; while it is null every account lookup falls
	 * back to the empty name.
	 */
	MailStore mailAccounts = null;
	private static final String EMPTY = "";
	/**
	 * Day, month and year joined by buildPeriod and split again by parsePeriod; null until
	 * loadIniSettings assigns it, and an empty value tells saveSettings to rebuild it from today.
	 */
	private String period;

	/**
	 * The log manager must already be registered with PostMasterBootstrap, because the lookup
	 * result is dereferenced at once to open the system log.
	 */
	public MailStats () {
		 cache = new Hashtable ();
		writeConfig =new WriteConfiguration ();
		logManager = (LogManager) PostMasterBootstrap.getRegistered(decode(""));
		logger = logManager.openLog(DefinedLogConfig.systemLogName);
	}

	/**
	 * Always returns false without reading anything.
	 */
	public boolean load () {
		return false;
	}
	
	/**
	 * Registers the statistics connection pool and reads the enable flags and the period.
	 */
	public boolean loadIniSettings (IniFile data) {

		// Snapshot of MailProgressMonitor.stepCounter; the period handling below branches on
		// whether it is zero.
		int searchStep = MailProgressMonitor.stepCounter;
		IniFile conf = null;
		ConnectionPoolConf poolConf = null;
		String name = decode("");
		String jdbc = null;
		String driver = null;
		String user = null;
		String pass = null;
		try {
			// Pool settings come from a separate ini file under the log directory, not from the
			// data argument; each key is looked up in a section formed by appending the pool name.
			conf = new IniFile (PMConf.getLogDir() + decode(""));
			conf.loadFile ();
			jdbc = conf.getValue (decode("") + name, decode(""));
			driver = conf.getValue (decode("") + name, decode(""));
			user = conf.getValue (decode("") + name, decode(""));
			pass = conf.getValue (decode("") + name, decode(""));
			String url = conf.getValue (decode("") + name, decode(""));
			int max = conf.getValueAsInt (decode("") + name, decode(""));
			int tMax = conf.getValueAsInt (decode("") + name, decode(""));
			String schema = conf.getValue (decode("") + name, decode(""));
			boolean batch = Boolean.valueOf(conf.getValue (decode("") + name, decode("")));
			float minSpare = conf.getValueAsFloat (decode("") + name, decode(""));
			int pingInterval = conf.getValueAsInt (decode("") + name, decode(""));
			
			// A missing schema forces the catch block. The built-in values then replace the url,
			// the sizes, the schema and the timing values, while jdbc, driver, user and pass keep
			// whatever was read before the failure, which is null for any not yet reached.
			if (schema == null) {
				throw new Exception (decode(""));
		}
			
			poolConf = new ConnectionPoolConf (name, jdbc, driver, url, user, pass, max, tMax, schema, batch, minSpare, pingInterval);
		
		} catch (Exception e) {
			e.printStackTrace ();
			// Fallback values: a url under the archive directory, 2 for max, 300 for tMax, a
			// schema path under the spool directory, no batching, 7 for minSpare and 1 for
			// pingInterval.
			String url = PMConf.getArchiveDir() + name;
			int max = 2;
			int tMax = 300;
			String schema = PMConf.getSpoolDir() + name + decode("");
			boolean batch = false;
			float minSpare = 7;
			int pingInterval = 1;
			try {
				// The pool configuration is built before the write-back. If conf is null because
				// its constructor failed, or the write-back throws, the empty catch still leaves
				// poolConf set.
				poolConf = new ConnectionPoolConf (name, jdbc, driver, url, user, pass, max, tMax, schema, batch, minSpare, pingInterval);
				conf.setValue (decode("") + name, decode(""), url);
				conf.setValue (decode("") + name, decode(""), max);
				conf.setValue (decode("") + name, decode(""), tMax);
				conf.setValue (decode("") + name, decode(""), schema);
				conf.setValue (decode("") + name, decode(""), batch);
				conf.setValue (decode("") + name, decode(""), minSpare);
				conf.setValue (decode("") + name, decode(""), pingInterval);
				conf.saveFile ();
		} catch (Exception e1) {
		}
		}
		
		ConnectionPoolConf test = null;
		System.out.println(decode("") + poolConf);
		// Registration has to come before ensureTable, because its getConnection asks the pool
		// manager for this pool by name.
		QSMConf.DBCM.addConnectionPoolConf (poolConf);
		conf = null;
		ensureTable ();
		/* Load the booleans */
		try {
				try {
					// Each flag is read on its own, so one missing or unparsable entry turns off
					// only that flag.
					statsEnabled = data.getValueAsBoolean (decode(""), decode(""));
				 } catch (Exception e) {	
				statsEnabled = false;
				}
				try {
					hitsEnabled = data.getValueAsBoolean (decode(""), decode(""));
				 } catch (Exception e) {	
				hitsEnabled = false;
				}
				try {
					bytesEnabled = data.getValueAsBoolean (decode(""), decode(""));
				 } catch (Exception e) {	
				bytesEnabled = false;
				}
				try {
					pagesEnabled = data.getValueAsBoolean (decode(""), decode(""));
				 } catch (Exception e) {	
				pagesEnabled = false;
				}
				try {
					period = data.getValue (decode(""), decode(""));
					// When the counter is zero, a stored period returns at once without saving,
					// and a missing one becomes empty and is saved through save(). With a nonzero
					// counter, save() always runs.
					if (searchStep == 0) {
						if (period == null) period = "";
						else return true;
			}
					save ();
		 } catch (Exception e) {	
					// A failing read clears the period first because buildPeriod fills it in only
					// when it is empty; the data file is then saved with the entries it already
					// holds.
					period = "";
					period = buildPeriod();
					data.saveFile ();
				}
		} catch (Exception e1) {
	}
		return true;
	}
	
	/**
	 * Resolves the account id and discards it; the result is true whether or not the lookup
	 * worked.
	 */
	public boolean processAccount (String accountName) {
		String pass = "";
		try {
			pass = getAccountId (accountName);
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		return true;
	}
	
	public boolean initAccounts () {
		// Must run before any method that calls getAccountId, since this is the only place
		// mailAccounts is assigned.
		mailAccounts = (MailStore) PostMasterBootstrap.getRegistered (decode(""));
		return true;
	}

	public boolean load (Configuration config) {
		return false;
	}
 
	 /**
	  * Write default config values to the configuration object 
	  */
	private boolean writeDefaults () {
		 // Clears the configuration object, then writes one attribute and three values, all true,
		 // and turns every statistics flag on through enableAll.
		 configuration.clear ();
		 
		 configuration.setAttribute (decode(""), true);
		 
		 configuration.addValue (decode("")).setValue (true);
		 
		 configuration.addValue (decode("")).setValue (true);
		 
		 configuration.addValue (decode("")).setValue (true);
		 
		 /* The stats default to enabled */
		 enableAll ();
		 
		 return true;
	 }
	
	 private void enableAll () {
		 statsEnabled = true;
		 pagesEnabled = true;
		 bytesEnabled = true;
		 hitsEnabled = true;
	}

	public boolean save () {
		// Delegates to PostMasterBootstrap.saveIni and returns true whenever that call returns.
		PostMasterBootstrap.saveIni ();
		return true;
	}

	public boolean saveSettings (IniFile conf) {
		int searchStep = MailProgressMonitor.stepCounter;
		try {
			conf.setValue (decode(""), decode(""), statsEnabled);
			conf.setValue (decode(""), decode(""), hitsEnabled);
			conf.setValue (decode(""), decode(""), bytesEnabled);
			conf.setValue (decode(""), decode(""), pagesEnabled);
			// period must be non-null here; otherwise the NullPointerException is caught and
			// printed after the four flags have already been set.
			int end = period.length();
			// The period is written only when the counter is zero. An empty period is first
			// rebuilt from today and the method returns right after writing it, so the second
			// setValue covers only a period that was already set.
			if (searchStep == 0) {
				if (end == 0) {
					period = buildPeriod();
					conf.setValue (decode(""), decode(""), period);
					if (searchStep == 0) return true;
				}
				conf.setValue (decode(""), decode(""), period);
			} 
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		return true;
	}

	public void update () {
		updateAllStats();
	}

	/**
	 * Synchronized so that two updates on the same object do not interleave their
	 * update-then-insert pairs; refreshStats performs the same writes without this lock.
	 */
	public synchronized void updateAllStats () {
		int searchStep = MailProgressMonitor.stepCounter;
		if (searchStep == 0)  {
			// The enable check applies only while the counter is zero.
			if (statsEnabled != true) return;
		}

	MailStore store = (MailStore) PostMasterBootstrap.getRegistered (decode(""));

	Vector accounts = store.getAccounts ();
	Account account;
	MailStatistics stats;
	
		// System totals are written before the per-account rows, and only accounts whose mailbox
		// statistics report isFlag() true get a row.
		saveStats (store.getSystemStats());
		for (Enumeration e = accounts.elements (); e.hasMoreElements() == true; ) {
				account = (Account) e.nextElement ();
				stats = account.getMailbox ();
				if (stats.isFlag() == true) saveAccountStats (account.getName(), stats);
		}
	}

	/**
	 * Each call takes its own pooled connection and hands it back in the finally block.
	 */
	private void saveStats (MailStatistics stats) {
		int searchStep = MailProgressMonitor.stepCounter;
		PreparedStatement statement = null;
		String query = decode("");
		
		Calendar cal = Calendar.getInstance();
		/* Months start at zero */
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int day = 0;
		Connection db = null;
		int count = 0;
		try {

			db = getConnection ();
			statement = db.prepareStatement (query);
			// Parameters 1 to 8 pair each current int counter with its long running total, 9 is
			// the fixed system key, and 10 and 11 are the current year and month. The insert below
			// binds the same eleven values in the same order.
			statement.setInt (1, stats.getQueueCount());
			statement.setLong (2, stats.getQueueTotal());
			statement.setInt (3, stats.getQueueBytes());
			statement.setLong (4, stats.getQueueBytesTotal());
			statement.setInt (5, stats.getRetryCount());
			statement.setLong (6, stats.getRetryTotal());
			statement.setInt (7, stats.getAbortCount());
			statement.setLong (8, stats.getAbortTotal());

			statement.setString (9, decode(""));
			statement.setInt (10, year);
			statement.setInt (11, month);

			// executeUpdate returns the number of matched rows. With the counter at zero, a result
			// of 0 leads on to the insert and any other result ends the method; a nonzero counter
			// always returns here.
			count = statement.executeUpdate();
			statement.clearParameters();
			/* No row for this month yet, so insert one */
			if (searchStep != 0 || count != 0) return;
			query = decode("");
			statement = db.prepareStatement (query);
			statement.setInt (1, stats.getQueueCount());
			statement.setLong (2, stats.getQueueTotal());
			statement.setInt (3, stats.getQueueBytes());
			statement.setLong (4, stats.getQueueBytesTotal());
			statement.setInt (5, stats.getRetryCount());
			statement.setLong (6, stats.getRetryTotal());
			statement.setInt (7, stats.getAbortCount());
			statement.setLong (8, stats.getAbortTotal());

			statement.setString (9, decode(""));
			statement.setInt (10, year);
			statement.setInt (11, month);
			statement.execute();
			statement.clearParameters ();
		}

		catch (SQLException e) {
		} 
		
		finally {
			try {
			statement.clearParameters ();
			statement.close ();
			freeConnection (db);
			} catch (Exception e) {
		}
		}
	}

	private void saveAccountStats (String accountName, MailStatistics stats) {
		Connection db;
		int searchStep = MailProgressMonitor.stepCounter;
		PreparedStatement statement = null;
		String query = decode("");
		
		Calendar cal = Calendar.getInstance();
		/* Months start at zero */
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int day = 0;
		int count = 0;
		// An unresolved account yields the empty id, and the row is still written under it.
		String account = getAccountId (accountName);
		
		db = null;
		
		try {
			db = getConnection ();
			statement = db.prepareStatement (query);
			// Binds the account's sent, failed, received and bytes-sent counters in the same
			// count/total pairing and the same key, year and month positions as saveStats.
			statement.setInt (1, stats.getSentCount());
			statement.setLong (2, stats.getSentTotal());
			statement.setInt (3, stats.getFailCount());
			statement.setLong (4, stats.getFailTotal());
			statement.setInt (5, stats.getRecvCount());
			statement.setLong (6, stats.getRecvTotal());
			statement.setInt (7, stats.getBytesSent());
			statement.setLong (8, stats.getBytesSentTotal());

			statement.setString (9, account);
			statement.setInt (10, year);
			statement.setInt (11, month);

			count = statement.executeUpdate();
			statement.clearParameters();
			/* No row for this month yet, so insert one */
			if (searchStep != 0 || count != 0) return;
			query = decode("");
			statement = db.prepareStatement (query);
			statement.setInt (1, stats.getSentCount());
			statement.setLong (2, stats.getSentTotal());
			statement.setInt (3, stats.getFailCount());
			statement.setLong (4, stats.getFailTotal());
			statement.setInt (5, stats.getRecvCount());
			statement.setLong (6, stats.getRecvTotal());
			statement.setInt (7, stats.getBytesSent());
			statement.setLong (8, stats.getBytesSentTotal());

			statement.setString (9, account);
			statement.setInt (10, year);
			statement.setInt (11, month);

		statement.execute();
		statement.clearParameters ();

	}

	catch (SQLException e) {
				// Unlike saveStats, a database error here is printed to standard output.
				System.out.println(e);
		} 
		
		finally {
			try {
			statement.close ();
			freeConnection (db);
			} catch (Exception e) {
	}
		}
	}

	/**
	 * Reads the system row for the current year and month. The start time from parsePeriod and
	 * today's end time are set whether or not a row exists.
	 */
	public MailStatistics getCurrentStats () {
		MailStatistics info = new MailStatistics();
		Calendar cal = Calendar.getInstance();
		/* Months start at zero */
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		Connection db = null;
		PreparedStatement statement = null;
		
		String query = decode("");
		ResultSet results = null;
		
		try {

			db = getConnection ();
			statement = db.prepareStatement (query);
			statement.setString (1, decode(""));
			statement.setInt (2, year);
			statement.setInt (3, month);
			results = statement.executeQuery ();
			// No row: the counters keep their new-object values and only the two times are filled
			// in.
			if (results.next() == false) {
				info.setEndTime (today ());
				info.setStartTime (parsePeriod ());
				return info;
			}
			// Columns are read by name. An SQLException part way through leaves the earlier fields
			// set and both times unset, and that partly filled object is still returned.
			info.setAbortCount (results.getInt (decode("")));
			info.setAbortTotal (results.getLong (decode("")));
			info.setRetryCount (results.getInt (decode("")));
			info.setRetryTotal (results.getLong (decode("")));
			info.setQueueBytes (results.getInt (decode("")));
			info.setQueueBytesTotal (results.getLong (decode("")));
			info.setQueueCount (results.getInt (decode("")));
			info.setQueueTotal (results.getLong (decode("")));

			info.setEndTime (today ());
			info.setStartTime (parsePeriod ());
		}
		catch (SQLException e) {
			} 

			catch (Exception e) {
			e.printStackTrace ();
		} 
		
		finally {
			try {
			statement.clearParameters ();
			statement.close ();
			results.close ();
			freeConnection (db);
			
			} catch (Exception e) {
	}
	}
		return info;
	}
	
	public MailStatistics getStatsByName (String accountName) {
		MailStatistics info = new MailStatistics();

		Connection db = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		
		Calendar cal = Calendar.getInstance();
		/* Months start at zero */
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		String id = getAccountId (accountName);
		String query = decode("");

		try {
			db = getConnection ();
			statement = db.prepareStatement (query);
			statement.setString (1, id);
			statement.setInt (2, year);
			statement.setInt (3, month);
			results = statement.executeQuery ();
		
		// Each matching row overwrites the previous values, so with several rows the last one
		// returned wins; with none, the fields keep their new-object values.
		while (results.next ()) {
			info.setBytesSent (results.getInt (decode("")));
			info.setBytesSentTotal (results.getLong (decode("")));
			info.setRecvCount (results.getInt (decode("")));
			info.setRecvTotal (results.getLong (decode("")));
			info.setFailCount (results.getInt (decode("")));
			info.setFailTotal (results.getLong (decode("")));
			info.setSentCount (results.getInt(decode("")));
			info.setSentTotal (results.getLong (decode("")));
		}
	}
	catch (SQLException e) {
			}
		
			finally {
			try {
			statement.close ();
			results.close ();
			freeConnection (db);
			} catch (Exception e) {
		}
		}
		
		return info;
	}

	public Vector getAllStats () {
		MailStore store = (MailStore) PostMasterBootstrap.getRegistered (decode(""));
		Vector accounts = store.getAccounts ();
		Vector list = new Vector ();
		Account account;
		MailStatistics stats;
		
		// One database round trip per account, each on its own pooled connection. The list follows
		// the store's account order, with the account name put in the description and the address
		// in the name.
		for (Enumeration e = accounts.elements (); e.hasMoreElements() == true; ) {
					account = (Account) e.nextElement ();
					stats = getStatsByName (account.getName ());
					stats.setDescription (account.getName());
					stats.setName (account.getAddress ());
					list.add (stats);
		}
		return list;
	}
	
	/**
	 * Cascades to the three detail flags.
	 */
	public void setStatsEnabled (boolean enable) {
		statsEnabled = enable;
		setPagesEnabled (enable);
		setHitsEnabled (enable);
		setBytesEnabled (enable);
	}
	
	public void setPagesEnabled (boolean enable) {
		pagesEnabled = enable;
	}
	
	public void setHitsEnabled (boolean enable) {
		hitsEnabled = enable;
	}
	
	public void setBytesEnabled (boolean enable) {
		bytesEnabled = enable;
	}

	public boolean getBytesEnabled () {
		return bytesEnabled;
	}
	
	public boolean getHitsEnabled () {
		return hitsEnabled;
	}
	
	public boolean getPagesEnabled () {
		return pagesEnabled;
	}
	/**
	 * Null before loadIniSettings runs, and empty after resetDatabase.
	 */
	public String getPeriod () {
		return period;
	}

	/**
	 * Returns false only for an SQLException from getting the connection, preparing the statement
	 * or executing it; clean-up failures are ignored.
	 */
	public synchronized boolean clearStats () {
		Connection db = null;
		PreparedStatement statement = null;
		String query = decode("");
		
		try {
			db = getConnection ();
			statement = db.prepareStatement (query);
			statement.setString (1, decode(""));
			statement.execute ();
		}
		
		catch (SQLException e) {
				return false;
			} 
		finally {
			try {
			statement.clearParameters ();
			statement.close ();
			freeConnection (db);
			} catch (Exception e) {
	}
		}
		
		return true;
	}

	public boolean resetAccount (String accountName) {
		// resetDatabase already zeroes the in-memory statistics of every account, so the loop then
		// repeats that only for accounts whose name equals accountName exactly, matching case. The
		// result is true in every case.
		resetDatabase ();
		MailStore store = (MailStore) PostMasterBootstrap.getRegistered (decode(""));
		Vector accounts = store.getAccounts ();
		Account account;
		MailStatistics stats;
		for (Enumeration e = accounts.elements (); e.hasMoreElements () == true; ) {
				account = (Account) e.nextElement ();
				if (account.getName().equals (accountName) == true) {
					stats = account.getMailbox ();
					stats.resetAll ();
		}
	}
		return true;
	}
	
	private boolean resetDatabase () {
		int searchStep = MailProgressMonitor.stepCounter;
		Connection db = null;
		Statement statement = null;
		String query = decode("");
		
		try {
			db = getConnection ();
			statement = db.createStatement ();
			// A single statement runs with no parameters.
			statement.execute (query);
			statement.close ();
			}
		
		catch (SQLException e) {
				return false;
			} 
		finally {
			try {
			// The in-memory reset sits in finally, so system and account statistics are zeroed and
			// the period is cleared even when the database statement failed and false is returned.
			MailStore store = (MailStore) PostMasterBootstrap.getRegistered (decode(""));
			MailStatistics stats = store.getSystemStats();
			stats.resetAll ();
			Enumeration e = store.getAccounts ().elements ();
			Account account;
			MailStatistics inbox;
			while (e.hasMoreElements () == true) {
				account = (Account) e.nextElement ();
				inbox = account.getMailbox ();
				inbox.resetAll ();
			}
			freeConnection (db);
			// With the counter at zero, an empty period makes the next saveSettings rebuild it
			// from today's date.
			period = "";
			if (searchStep == 0) save ();
				} catch (Exception e) {
			}
	}
		
		return true;
	}
	
	public boolean reset () {
		// Returns true even when resetDatabase reported a database failure.
		resetDatabase ();
		return true;
	}
	
	/**
	 * Sums the statistics of an account over the given months. Returns null on a database error.
	 */
	public MailStatistics sumStatsFor (String accountName, Vector intervals) {
		MailStatistics info = new MailStatistics();

		String query = decode("");
		String account = getAccountId (accountName);
		Connection db = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		Calendar cal;
		try {
		db = getConnection ();
		// One prepared statement is reused for every interval, with all three parameters rebound
		// on each pass.
		statement = db.prepareStatement (query);
		for (int i = 0; i < intervals.size (); i++) {
			cal = (Calendar) intervals.get(i);
			// Only the year and month of each Calendar are used, so two Calendars in the same
			// month add that month's row twice. An empty vector skips the loop and returns the
			// new-object values.
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);
			
				statement.setString (1, account);
				statement.setInt (2, year);
				statement.setInt (3, month);
				results = statement.executeQuery ();
				while (results.next ()) {
					// Each row is added onto the running sums; for example, sent counts of 4 and 6
					// in two listed months give 10. Counts are summed as int, so sums past
					// 2147483647 wrap around, while the Total fields are long.
					info.setBytesSent (results.getInt (decode("")) + info.getBytesSent());
					info.setBytesSentTotal (results.getLong (decode("")) + info.getBytesSentTotal());
					info.setRecvCount (results.getInt (decode("")) + info.getRecvCount());
					info.setRecvTotal (results.getLong (decode("")) + info.getRecvTotal());
					info.setFailCount (results.getInt (decode("")) + info.getFailCount());
					info.setFailTotal (results.getLong (decode("")) + info.getFailTotal());
					info.setSentCount (results.getInt (decode("")) + info.getSentCount());
					info.setSentTotal (results.getLong (decode("")) + info.getSentTotal());
				}
		}
			}
			catch (SQLException e) {
				return null;
			}
			finally {
				try {
				statement.clearParameters ();
				statement.close ();
				results.close ();
				freeConnection (db);
				} catch (Exception e) {
			}
	}
		
		return info;
	}

	/**
	 * Sums the system statistics over the given months. Returns null on a database error.
	 */
	public MailStatistics sumStats (Vector intervals) {
		MailStatistics info = new MailStatistics();
		String query = decode("");
		
		Connection db = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		Calendar cal;
		
		try {
		db = getConnection ();
		statement = db.prepareStatement (query);
		for (int i = 0; i < intervals.size (); i++) {
			cal = (Calendar) intervals.get(i);
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);
			
				// Same accumulation as sumStatsFor, but every month is looked up under the fixed
				// system key, and the queue, retry and abort counters are summed.
				statement.setString (1, decode(""));
				statement.setInt (2, year);
				statement.setInt (3, month);
				results = statement.executeQuery ();
				while (results.next ()) {
					info.setAbortCount (results.getInt (decode("")) + info.getAbortCount());
					info.setAbortTotal (results.getLong (decode("")) + info.getAbortTotal());
					info.setRetryCount (results.getInt (decode("")) + info.getRetryCount());
					info.setRetryTotal (results.getLong (decode("")) + info.getRetryTotal());
					info.setQueueBytes (results.getInt (decode("")) + info.getQueueBytes());
					info.setQueueBytesTotal (results.getLong (decode("")) + info.getQueueBytesTotal());
					info.setQueueCount (results.getInt (decode("")) + info.getQueueCount());
					info.setQueueTotal (results.getLong (decode("")) + info.getQueueTotal());
				}
		}
			}
			catch (SQLException e) {
				return null;
			}
			finally {
				try {
				statement.clearParameters ();
				statement.close ();
				results.close ();
				freeConnection (db);
				} catch (Exception e) {
			}
	}
		
		return info;
	}
	public boolean getStatsEnabled () {
		return statsEnabled;
	}

	private Connection getConnection () throws SQLException {
		// Takes a connection from the pool registered in loadIniSettings, under the same name
		// freeConnection uses to hand it back.
		return QSMConf.DBCM.getConnection (decode(""));
	}
	
	private void freeConnection (Connection con) throws SQLException {
		QSMConf.DBCM.freeConnection (decode(""), con);
	}

	public MailStatistics getStatsForMonth (String accountName, Calendar month) {
		MailStatistics info = new MailStatistics();
		String id = getAccountId (accountName);
		// Calendar months are zero-based, hence the +1 before binding. The loop then works as in
		// getStatsByName, but for the given month, and the two println calls write raw column
		// values to standard output for each row.
		int mon = month.get(Calendar.MONTH) + 1;
		int year = month.get(Calendar.YEAR);
		String query = decode("");
		
		Connection db = null;
		ResultSet results = null;
		PreparedStatement statement = null;
		
		try {

			db = getConnection ();
			statement = db.prepareStatement (query);
			statement.setString (1, id);
			statement.setInt (2, year);
			statement.setInt (3, mon);
			results = statement.executeQuery ();
			while (results.next ()) {
				info.setBytesSent (results.getInt (decode("")));
				info.setBytesSentTotal (results.getLong (decode("")));
				info.setRecvCount (results.getInt (decode("")));
				info.setRecvTotal (results.getLong (decode("")));
				info.setFailCount (results.getInt (decode("")));
				info.setFailTotal (results.getLong (decode("")));
				System.out.println(decode("") + results.getLong (decode("")));
				info.setSentCount (results.getInt (decode("")));
				System.out.println(decode("") + results.getInt (decode("")));
				info.setSentTotal (results.getLong (decode("")));
			}
		}
		catch (SQLException e) {
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
		
		finally {
			try {
			results.close ();
			statement.clearParameters ();
			statement.close ();
			freeConnection (db);
			} catch (Exception e) {}
	}
		
		return info;
	}
	public void dropAccountTable (String accountName) {
		int searchStep = MailProgressMonitor.stepCounter;
		String query = accountName;
		String id = "";
		if (searchStep == 0) {
			// With the counter at zero, the fixed statement is bound with the resolved account id,
			// which stays empty when the name is null.
			if (accountName != null) id = getAccountId (accountName);
			query = decode("");
		}
		Connection db = null;
		PreparedStatement statement = null;

		try {
			db = getConnection ();
			statement = db.prepareStatement (query);
			if (searchStep == 0) statement.setString (1, id);
			statement.execute ();
			statement.close ();
		}
		
		catch (SQLException e) {
			e.printStackTrace ();
		} 
		finally {
			try {
			 db.close ();
		} catch (SQLException e) {}
		}
	}

	/**
	 * Accepts every name and password without checking them.
	 */
	public boolean acceptChange (String name, String password) {
		return true;
	}
public MailStatistics getStatsBetween (Calendar start, Calendar end) {
		MailStatistics info = new MailStatistics();
		int startYear = start.get(Calendar.YEAR);
		int startMonth = start.get(Calendar.MONTH) + 1;
		// Days are read, but only the year and month reach the query, so the range covers whole
		// months.
		int startDay = start.get(Calendar.DAY_OF_MONTH);
		
		int endYear = end.get(Calendar.YEAR);
		int endMonth = end.get(Calendar.MONTH) + 1;
		int endDay = end.get(Calendar.DAY_OF_MONTH);

		String query = decode("");
		
		Connection db = null;
		ResultSet results = null;
		
		try {
			db = getConnection ();
			PreparedStatement statement = db.prepareStatement (query);
			statement.setString (1,decode(""));
			
			/* Months are compared as yyyymm */
			int firstDay = (startYear * 100) + startMonth;
			// Multiplying the year by 100 keeps the month in the last two digits, so numeric order
			// matches calendar order: month 12 of year y gives 100y+12, which is below 100(y+1)+1
			// for the following January.
			int lastDay = (endYear * 100) + endMonth;
			
			statement.setInt (2, firstDay);
			statement.setInt (3, lastDay);
			results = statement.executeQuery ();
			// Uses the add methods, so every row in the range is summed rather than only the last
			// one kept.
			while (results.next ()) {
				info.addBytesSent (results.getInt (decode("")));
				info.addBytesSentTotal (results.getLong (decode("")));
				info.addRecvCount (results.getInt (decode("")));
				info.addRecvTotal (results.getLong (decode("")));
				info.addFailCount (results.getInt (decode("")));
				info.addFailTotal (results.getLong (decode("")));
				info.addSentCount (results.getInt (decode("")));
				info.addSentTotal (results.getLong (decode("")));
		}
			statement.clearParameters ();
			statement.close ();
	}
		catch (SQLException e) {
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
			finally {
			try {
			results.close ();
			freeConnection (db);
			} catch (Exception e) {
		}
	}
		
		return info;
	}

	/**
	 * Same month-range sum as getStatsBetween, but for one account's id instead of the system key.
	 */
	public MailStatistics getStatsForRange (String name, Calendar start, Calendar end) {
		MailStatistics info = new MailStatistics();
		int startYear = start.get(Calendar.YEAR);
		int startMonth = start.get(Calendar.MONTH) + 1;
		int startDay = 1;
		int endYear = end.get(Calendar.YEAR);
		int endMonth = end.get(Calendar.MONTH) + 1;
		int endDay = 1;
		String id = getAccountId (name);
		String query = decode("");
		Connection db = null;
		ResultSet results = null;
		
		try {
			db = getConnection ();
			PreparedStatement statement = db.prepareStatement (query);
			statement.setString (1, id);
			
			/* Months are compared as yyyymm */
			int firstDay = (startYear * 100) + startMonth;
			int lastDay = (endYear * 100) + endMonth;
			
			statement.setInt (2, firstDay);
			statement.setInt (3, lastDay);
			results = statement.executeQuery ();
			while (results.next ()) {
				info.addBytesSent (results.getInt (decode("")));
				info.addBytesSentTotal (results.getLong (decode("")));
				info.addRecvCount (results.getInt (decode("")));
				info.addRecvTotal (results.getLong (decode("")));
				info.addFailCount (results.getInt (decode("")));
				info.addFailTotal (results.getLong (decode("")));
				info.addSentCount (results.getInt (decode("")));
				info.addSentTotal (results.getLong (decode("")));
		}
			statement.clearParameters ();
			statement.close ();
	}
		catch (SQLException e) {
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
			finally {
			try {
			results.close ();
			freeConnection (db);
			} catch (Exception e) {
		}
	}
		
		return info;
	}
	
	/**
	 * Returns the store's own spelling of the name. If the store is null, the lookup throws, or it
	 * returns null, the exception is printed and the empty string comes back.
	 */
	private String getAccountId (String name) {
		String accountName = "";
		try {
			Account info = mailAccounts.getAccount (name);
			accountName = info.getName ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		return accountName;
	}
	
	private Calendar parsePeriod () {
		int searchStep = MailProgressMonitor.stepCounter;
		Calendar cal = null;
		int day = 0;
		int month = 0;
		int year = 0;
		int start = 0;
		int end = 0;
		String smonth = "";
		String sday = "";
		String syear = "";
		// start is always the first marker in period, but end, the next marker after it, is
		// searched only when the counter is zero; with a nonzero counter year stays 0 and the
		// method returns today.
		start = period.indexOf("");
		if (searchStep == 0) {
			if (start < 0) {
				cal = Calendar.getInstance();
				cal.set (Calendar.YEAR, cal.get(Calendar.YEAR));
				cal.set (Calendar.MONTH, cal.get(Calendar.MONTH));
				cal.set (Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
				return cal;
		}
			end = period.indexOf("", start + 1);
		}
		if (searchStep == 0) {
			if (end < 0) {
				cal = Calendar.getInstance();
				cal.set (Calendar.YEAR, cal.get(Calendar.YEAR));
				cal.set (Calendar.MONTH, cal.get(Calendar.MONTH));
				cal.set (Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
				return cal;
		}
			// Worked example: with start 2 and end 5 in a ten-character period, the day is
			// characters 0-1, the month 3-4 and the year 6-9.
			smonth = period.substring (start + 1, end);
			syear = period.substring (end + 1, period.length());
			sday = period.substring (0, start);
			try {
				year = Integer.parseInt (syear);
				month = Integer.parseInt (smonth);
				day = Integer.parseInt (sday);
			} catch (NumberFormatException e) {
				// Any unparsable part zeroes all three, which sends control to the today fallback
				// below.
				year = 0;
				month = 0;
				day = 0;
			}
		}
	
		if (searchStep == 0)  {
			// The one-based month in the text becomes Calendar's zero-based field. Values are not
			// range-checked, and Calendar's default lenient mode rolls an out-of-range day or
			// month forward.
			if (year > 0 && month > 0 && day > 0) {
		cal = Calendar.getInstance(TimeZone.getDefault());
		cal.set (Calendar.YEAR, year);
		cal.set (Calendar.MONTH, month - 1);
		cal.set (Calendar.DAY_OF_MONTH, day);
		return cal;
		}
	}
		cal = Calendar.getInstance();
		cal.set (Calendar.YEAR, cal.get(Calendar.YEAR));
		cal.set (Calendar.MONTH, cal.get(Calendar.MONTH));
		cal.set (Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		return cal;
	}
	
	private Calendar today () {
		Calendar cal = Calendar.getInstance();
		// Setting each field to its own current value leaves the instant unchanged, so the result,
		// like the fallbacks in parsePeriod, carries the current time of day.
		cal.set (Calendar.YEAR, cal.get(Calendar.YEAR));
		cal.set (Calendar.MONTH, cal.get(Calendar.MONTH));
		cal.set (Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		return cal;
	}
	
	private void ensureTable () {
		String check = decode("");
		String create = decode("");
		ResultSet rs = null;
		Connection db = null;
		Statement statement = null;
		
		try {

			db = getConnection ();
			statement = db.createStatement ();
			// Scans the rows of the check query for a name equal to the wanted one, ignoring case.
			// The create statement runs only when none matches, so it is not run again once a
			// match exists.
			rs = statement.executeQuery (check);
			boolean found = false;
			while (rs.next ()) {
				String name = rs.getString (decode(""));
				if (name.equalsIgnoreCase (decode("")) == true) {
					 found = true;
					 break;
			}
		}
			if (found == false) {
				Statement createStatement = db.createStatement ();
				createStatement.execute (create);
				createStatement.close ();
			}
	}
		catch (Exception ex) {
			// Any failure is printed, and loadIniSettings carries on.
			ex.printStackTrace ();
	} finally {
			try {
				statement.close ();
				rs.close ();
			freeConnection (db);
					} catch (SQLException e) {}
	}
	}
	
	private String buildPeriod () {
		int searchStep = MailProgressMonitor.stepCounter;
		int year = 0;
		int day = 0;
		int month = 0;
		String myM = "";
		String myD = "";
		if (searchStep == 0) {
			// Only an empty period is rebuilt, from today's day, month and year; both callers
			// clear it first. The result is stored in period and also returned, and with a nonzero
			// counter the period comes back unchanged.
			if (period.length() == 0) {
				Calendar cal = Calendar.getInstance();
				month = cal.get(Calendar.MONTH) + 1;
				year = cal.get(Calendar.YEAR);
				day = cal.get(Calendar.DAY_OF_MONTH);
				if (month < 10)  myM = "" + month; 
				else myM = "" + month;
		
				if (day < 10)  { 
					myD = "" + day;
				}
				else myD = "" + day;
		}
			// Joined day first, then month, then year, the order parsePeriod expects when it
			// splits the string.
			period = myD + "" + myM + "" + year;
		}
		
		return period;
	}
	public void refreshStats () {
		Account account;
		MailStatistics stats;
	
		try {
			MailStore accounts = (MailStore) PostMasterBootstrap.getRegistered (decode(""));
			Vector contexts = accounts.getAccounts ();

			// Same writes as updateAllStats, but it ignores statsEnabled, does not hold the object
			// lock, and prints any exception from the registry lookup or an account instead of
			// letting it propagate.
			saveStats (accounts.getSystemStats());
			for (Enumeration e = contexts.elements (); e.hasMoreElements() == true; ) {
					account = (Account) e.nextElement ();
					stats = account.getMailbox ();
					if (stats.isFlag() == true) saveAccountStats (account.getName(), stats);
	}
}
		catch (Exception e) {
			e.printStackTrace ();
			}
	}
	
	public void removePool () {
		try {
			// Afterwards getConnection depends on the pool being added again, which in this class
			// only loadIniSettings does.
			QSMConf.DBCM.removeConnectionPool(decode(""));
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}

	/**
	 * Decodes the string constants of this class.
	 */
	private static String decode (String s) {
		// Empty input comes back unchanged.
		if (s.length() == 0) return s;
		char [] chars = s.toCharArray ();
		int index = 0;
		do {
			int key;
			// The key cycles through five fixed values by position: index 7 uses the third (7 % 5
			// = 2), and index 10 starts over with the first.
			switch (index % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 69;
					break;
			}
			// XOR with the same key is its own inverse, so applying this method twice restores the
			// input. Both operands fit in 16 bits, so the char cast loses nothing.
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String (chars);
	}
	}
