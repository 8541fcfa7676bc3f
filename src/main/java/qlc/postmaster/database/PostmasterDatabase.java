/*
 * Stores rules in a pooled database, reads them back and matches incoming MimeMessages against
 * them. A rule row owns item rows and link rows, and each link has one detail row. saveRecord
 * first removes any rules found for the same owner and name through updateEntries, then inserts
 * the new rule, its items and its links on one connection with auto-commit off, committing or
 * rolling back as a whole. getDetails gathers items, links and the rule row through separate
 * pooled connections. initialize registers the named pool that every query method draws
 * connections from and creates the schema when a marker table is absent; matchMessages returns the
 * ids of rules whose criteria all matched a message.
 */
package qlc.postmaster.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import qlc.postmaster.util.report.ReportWriter;
import qlc.qsm.QSMConf;
import qlc.qsm.log.Logger;
import qlc.qsm.util.DBMetaData;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.connpool.ConnectionPoolConf;

/**
 * Lazily created singleton holding the SQL texts, plus static helpers for pool setup, schema
 * creation and message matching. The instance methods are synchronized only where they write
 * rules, so reads can run alongside a save.
 */
public class PostmasterDatabase {
                                                                        
  String label = decode("");
  private static final String decString = "";
  /**
   * Created on the first getInstance call and kept for the life of the class.
   */
  private static PostmasterDatabase instance = null;

  /**
   * SQL texts, decoded once per instance when it is built. Each method below prepares exactly one
   * of them and binds its parameters by position, so the placeholder order in each text must match
   * the setXxx calls that use it.
   */
  private String insertRecordQuery = decode("");
  private String insertItemQuery = decode("");
  private String insertLinkQuery = decode("");
  private String insertDetailQuery = decode("");
  private String selectNamesQuery = decode("");
  private String nextRuleIdQuery = decode("");
  private String nextEntryIdQuery = decode("");
  private String selectByNamesQuery = decode("");
  private String selectByNameQuery = decode("");
  private String selectDetailsQuery = decode("");
  private String selectItemsQuery = decode("");
  private String selectLinksQuery = decode("");
  private String updateStatusQuery = decode("");
  private String updateEntriesQuery = decode("");
  private String deleteDetailsQuery = decode("");
  private String deleteLinksQuery = decode("");
  private String deleteItemsQuery = decode("");
  private String selectEnabledQuery = decode("");
  private String updateEnabledQuery = decode("");

  private PostmasterDatabase() {}

  /**
   * Creates the instance on first use and returns the same object on every later call.
   */
  public static PostmasterDatabase getInstance() {
    if (instance == null) {
      instance = new PostmasterDatabase();
    }

    return instance;
  }

  /**
   * Returns true only when the rule row and every item, link and detail row were inserted and
   * committed. Removal of older rules with the same owner and name happens first, inside
   * updateEntries on its own connection and transaction, so the rollback further down covers only
   * the inserts made here.
   */
  public synchronized boolean saveRecord(String name, String owner,
                                         boolean enabled, List items,
                                         List links) throws SQLException { 
    Connection conn = null;
    boolean failed = true;

    try {
    	// The name is trimmed only for this comparison; a name that matches the fixed text is
    	// swapped for another fixed value before lookup and insert.
    	if (name.trim().equalsIgnoreCase(decode(""))) {
    		name = decode("");
    	}
    	String[] rules = matchNames(owner.trim(), name.trim());

    	// A non-empty result means rules with this owner and name already exist and are removed
    	// before the new one is written.
    	int toDelete = rules.length;

    	if (toDelete > 0) {
    		updateEntries(rules);
    	}
      conn = getConnection();

      log(decode("")+conn);
      // Auto-commit is turned off so the rule, item and link inserts succeed or fail together.
      conn.setAutoCommit(false);

      // get next rule id
      int entryId = nextRuleId(conn);
      log(decode("")+entryId);

      PreparedStatement pstmt = conn.prepareStatement(insertRecordQuery);

      pstmt.setInt(1, entryId);
      pstmt.setString(2, owner);
      pstmt.setString(3, name);
      pstmt.setBoolean(4, enabled);

      int cntr = pstmt.executeUpdate();

      // Items are inserted only after the rule row exists, and links only after all items
      // succeeded; any zero-row insert leaves failed true and triggers the rollback.
      if (cntr > 0) {
        log(decode(""));
        closeStatement(pstmt);

        // insert everything into the items table related to the rule.
        failed = !insertItems(entryId, items, conn);

        if (! failed) {
          log(decode(""));
          failed = !insertLinks(entryId, links, conn);
          if (! failed) {
            log(decode(""));
          }
        }
      }

      if (! failed) {
        conn.setAutoCommit(true);
        conn.commit();
      } else {  // cancel everything
        conn.rollback();
      }
    } catch (SQLException se) {

      if (PMConf.debugEnabled) {
        System.out.println(decode("")+se);
      }
      failed = true;

      try {
        conn.rollback();
      } catch (Exception e) {
       ; // ignore
      }
    } catch (ClassNotFoundException ex) {
      failed = true;

      if (PMConf.debugEnabled) {
        System.out.println(decode("")+ex);
      }
    } finally {

      // The connection goes back to the pool on every path, including when getConnection itself
      // threw and conn is still null.
      if (conn != null) releaseConnection(conn);
    }

    return !failed;         
  }

  /**
   * Inserts one row per Hashtable in items, each tied to the rule id, and stops at the first
   * insert that affects no rows. Returns false in that case, and true for an empty list.
   */
  private synchronized boolean insertItems(int id, List items, Connection conn)
    throws SQLException { 
    PreparedStatement pstmt = conn.prepareStatement(insertItemQuery);
    boolean sucess = true;

    log(decode(""));

    for (int i = 0; i < items.size(); i++) {
      Hashtable nvs = (Hashtable) items.get(i);

      pstmt.setInt(1, id);
      pstmt.setString(2, (String) nvs.get(decode("")));

      String value = (String) nvs.get(decode(""));

      // A value that equals any of three fixed strings, compared without regard to case, is stored
      // as an empty string.
      if (value.equalsIgnoreCase(decode(""))
          || value.equalsIgnoreCase(decode(""))
          || value.equalsIgnoreCase(decode(""))) {
        value = "";
      }

      pstmt.setString(3, value);
      pstmt.setString(4, (String) nvs.get(decode("")));

      int cntr = pstmt.executeUpdate();

      if (cntr > 0) {
        closeStatement(pstmt);
        log(decode(""));
      } else {
        sucess = false;

        break;
      }
    }

    log(decode(""));

    return sucess;
  }

  /**
   * For each link, takes a fresh id from nextEntryId, inserts its detail row first and then the
   * link row. Returns false as soon as a detail or link insert affects no rows, leaving the caller
   * to roll back.
   */
  private synchronized boolean insertLinks(int ruleId, List links,
                                           Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(insertLinkQuery);
    boolean sucess = true;

    for (int i = 0; i < links.size(); i++) {
      // The id is computed on the caller's connection, so rows inserted earlier in the same
      // transaction are visible to the query.
      int linkId = nextEntryId(conn);
      Hashtable nvs = (Hashtable) links.get(i);

      pstmt.setInt(1, linkId);
      pstmt.setInt(2, ruleId);
      pstmt.setString(3, (String) nvs.get(decode("")));

      boolean added = insertDetail(linkId, nvs, conn);

      if (!added) {
        return false;
      }

      int cntr = pstmt.executeUpdate();

      if (cntr > 0) {
        closeStatement(pstmt);
      } else {
        sucess = false;

        break;
      }
    }

    return sucess;
  }

  /**
   * Writes one detail row keyed by the link id, taking four values from the same Hashtable that
   * describes the link. The statement is closed on both outcomes, and the result is true only if
   * at least one row was inserted.
   */
  private boolean insertDetail(int id, Hashtable nvs, Connection conn)
                        throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(insertDetailQuery);

    log(decode(""));

    pstmt.setInt(1, id);
    pstmt.setString(2, (String) nvs.get(decode("")));
    pstmt.setString(3, (String) nvs.get(decode("")));
    pstmt.setString(4, (String) nvs.get(decode("")));
    pstmt.setString(5, (String) nvs.get(decode("")));

    int cntr = pstmt.executeUpdate();

    if (cntr > 0) {
      closeStatement(pstmt);

      return true;
    } else {
      closeStatement(pstmt);

      return false;
    }
  }

  /**
   * Reads the first column of the first row and adds one. For example, a result of 41 gives 42,
   * and an empty result gives 1. The statement and result set are closed even when the query
   * throws.
   */
  private int nextEntryId(Connection conn) throws SQLException {
    java.sql.Statement stmt = null;
    ResultSet rs = null;
    int result = 0;

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(nextEntryIdQuery);

      if (rs.next()) {
        result = rs.getInt(1);
      }

      result++;

    } finally {

      if (stmt != null) {
        stmt.close();
      }

      closeResultSet(rs);
    }

    return result;
  }

  /**
   * Same max-plus-one scheme as nextEntryId but on the rule query. Because the id is read and then
   * used in a separate statement, it is kept unique here only by saveRecord being synchronized on
   * this single instance.
   */
  private int nextRuleId(Connection conn) throws SQLException {
    java.sql.Statement stmt = null;
    ResultSet rs = null;
    int result = 0;

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(nextRuleIdQuery);

      if (rs.next()) {
        result = rs.getInt(1);
      }

      result++;

    } finally {

      if (stmt != null) {
        stmt.close();
      }

      closeResultSet(rs);
    }

    return result;
  }

  /**
   * Returns one name per row in query order. On any connection or SQL error the error is logged
   * and the rows read so far are returned, so the result is never null.
   */
  public List getAllNames() {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    List results = new ArrayList();

    try {
      conn = getConnection();

      log(decode("")+conn);

      pstmt = conn.prepareStatement(selectNamesQuery);

      rs = pstmt.executeQuery();

      while (rs.next()) {
        results.add(rs.getString(decode("")));
      }
    } catch (ClassNotFoundException ex) {
      log(decode("")+ex);
    } catch (SQLException sre) {
      log(decode("")+sre);
    } finally {
      closeStatement(pstmt);
      closeResultSet(rs);

      if (conn != null) releaseConnection(conn);
    }

    return results;
  }

  /**
   * Looks up rules by trimmed name and returns one Hashtable per row with two string columns and
   * the enabled flag mapped to one of two fixed strings. Errors are logged and yield the rows read
   * so far.
   */
  public List findByName(String name) {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    List results = new ArrayList();

    try {
    	name = name.trim();
    	if (name.equalsIgnoreCase(decode(""))) {
    		name = decode("");
    	}
      conn = getConnection();

      log(decode("")+conn);

      pstmt = conn.prepareStatement(selectByNameQuery);
      pstmt.setString(1, name.trim());

      rs = pstmt.executeQuery();

      while (rs.next()) {
        Hashtable result = new Hashtable();

        result.put(decode(""), rs.getString(decode("")));
        result.put(decode(""), rs.getString(decode("")));

        // The boolean column is turned into a fixed text value so callers get strings for every
        // key.
        if (rs.getBoolean(decode(""))) {
        	result.put(decode(""), decode(""));
        } else {
        	result.put(decode(""), decode(""));
        } 

        results.add(result);
      }
    } catch (ClassNotFoundException ex) {
      log(decode("")+ex);
    } catch (SQLException sre) {
      log(decode("")+sre);
    } finally {
      closeStatement(pstmt);
      closeResultSet(rs);

      if (conn != null) releaseConnection(conn);
    }

    return results;
  }

  /**
   * Removes the items, links and details of each id and then runs the entry update, all in one
   * transaction. It commits only when every id went through all four steps. For example, with
   * three ids where the second has no link rows, two succeed, 2 is not 3, and everything is rolled
   * back.
   */
  public boolean updateEntries(String[] entryIds) {
    PreparedStatement pstmt = null;
    Connection conn = null;
    boolean updated = true;
    List successful = new ArrayList();

    try {
      conn = getConnection();
      conn.setAutoCommit(false);
   	 
      pstmt = conn.prepareStatement(updateEntriesQuery);

      for (int i = 0; i < entryIds.length; i++) {
        int entryId = Integer.parseInt(entryIds[i].trim());
        // Each delete must affect at least one row. Otherwise the id is skipped and the final
        // count check forces a rollback.
        boolean deleted = deleteItems(conn, entryId);

        if (!deleted) {
          continue;
        }

        deleted = deleteLinks(conn, entryId);

        if (!deleted) {
          continue;
        }

        deleted = deleteDetails(conn, entryId);

        if (!deleted) {
          continue;
        }

        pstmt.setInt(1, entryId);

        pstmt.executeUpdate();
        successful.add(entryIds[i]);
      }

      // An empty id array gives 0 equal to 0, so it commits an empty transaction and returns true.
      if (successful.size() == entryIds.length) {
        updated = true;
        conn.setAutoCommit(true);
        conn.commit();
      } else {
        updated = false;
        conn.rollback();
      }
    } catch (ClassNotFoundException cex) {
      updated = false;

      if (PMConf.debugEnabled) {
        System.out.println(decode("")+cex);
      }
    } catch (SQLException sqe) {
      updated = false;

      if (PMConf.debugEnabled) {
        System.out.println(decode("")+sqe);
      }

      try {
        conn.rollback();
      } catch (Exception ex) {
        ;
      }
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }

    return updated;
  }

  /**
   * Returns false when no item row matched the id, which updateEntries treats as a failure for
   * that id. The statement is closed whether the delete succeeds, affects nothing or throws.
   */
  private boolean deleteItems(Connection conn, int entryId)
                       throws SQLException {
    PreparedStatement itemPstmt = null;

    try {
      itemPstmt = conn.prepareStatement(deleteItemsQuery);
      itemPstmt.setInt(1, entryId);

      int result = itemPstmt.executeUpdate();

      if (result <= 0) {
        return false;
      } 
    } finally {
      closeStatement(itemPstmt);
    }

    return true;
  }

  /**
   * Same contract as deleteItems but for link rows: zero affected rows means false.
   */
  private boolean deleteLinks(Connection conn, int entryId)
                       throws SQLException {
    PreparedStatement linkPstmt = null;

    try {
      linkPstmt = conn.prepareStatement(deleteLinksQuery);
      linkPstmt.setInt(1, entryId);

      int result = linkPstmt.executeUpdate();

      if (result <= 0) {
        return false;
      } 
    } finally {
      closeStatement(linkPstmt);
    }

    return true;
  }

  /**
   * Same contract as deleteItems but for detail rows: zero affected rows means false.
   */
  private boolean deleteDetails(Connection conn, int entryId)
                         throws SQLException {
    PreparedStatement detailPstmt = null;

    try {
      detailPstmt = conn.prepareStatement(deleteDetailsQuery);
      detailPstmt.setInt(1, entryId);

      int result = detailPstmt.executeUpdate();

      if (result <= 0) {
        return false;
      } 
    } finally {
      closeStatement(detailPstmt);
    }

    return true;
  }

  /**
   * Builds a map of the rule's fields for the given id and owner, plus its item list and link list
   * under two keys. If no rule row matches, only the two lists are present. A null owner throws
   * before the map exists, so the method then returns null.
   */
  public Hashtable getDetails(int ruleId, String owner) {
    PreparedStatement pstmt = null;
    Connection conn = null;
    Hashtable result = null;
    ResultSet rs = null;

    try {
    	if (owner.trim().equalsIgnoreCase(decode(""))) {
    		owner = decode("");
    	}
      result = new Hashtable();

      // Items and links are fetched first, each through its own pooled connection, before this
      // method takes its own.
      List items = getItems(ruleId);
      List links = getLinks(ruleId);

      log(decode("")+items.size());
      log(decode("")+links.size());

      conn = getConnection();
      pstmt = conn.prepareStatement(selectDetailsQuery);
      pstmt.setInt(1, ruleId);
      pstmt.setString(2, owner);
    
      rs = pstmt.executeQuery();

      // With several matching rows, each later row overwrites the same two keys, so the last row
      // wins.
      while (rs.next()) {
        result.put(decode(""), rs.getString(decode("")));
        result.put(decode(""), String.valueOf(rs.getBoolean(decode(""))));
      }

      result.put(decode(""), items);
      result.put(decode(""), links);
    } catch (Exception ex) {
      log(decode("")+ex);
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }

    return result;
  }

  /**
   * Returns one Hashtable per item row. A valueId that equals one of the three compared strings
   * adds one extra fixed entry, and any exception, including a null valueId column, is logged and
   * returns the items built so far.
   */
  private List getItems(int ruleId) {
    PreparedStatement pstmt = null;
    Connection conn = null;
    List items = null;
    ResultSet rs = null;

    try {
      items = new ArrayList();

      conn = getConnection();
      pstmt = conn.prepareStatement(selectItemsQuery);
      pstmt.setInt(1, ruleId);
     
      rs = pstmt.executeQuery();

      while (rs.next()) {
        Hashtable item = new Hashtable();

        item.put(decode(""),
                 rs.getString(decode("")));

        String valueId = rs.getString(decode(""));

        if (valueId.equalsIgnoreCase("")) {
          item.put(decode(""),
            decode(""));
        }

        if (valueId.equalsIgnoreCase("")) {
          item.put(decode(""),
            decode(""));
        }

        if (valueId.equalsIgnoreCase("")) {
          item.put(decode(""),
            decode(""));
        }

        item.put(decode(""),
                 rs.getString(decode("")));
        items.add(item);
      }
    } catch (Exception ex) {
      log(decode("")+ex);
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }

    return items;
  }

  /**
   * Returns one Hashtable of four string columns per link row. Errors are logged and yield the
   * links read so far.
   */
  private List getLinks(int ruleId) {
    PreparedStatement pstmt = null;
    Connection conn = null;
    List links = null;
    ResultSet rs = null;

    try {
      links = new ArrayList();
      conn = getConnection();
      pstmt = conn.prepareStatement(selectLinksQuery);
      pstmt.setInt(1, ruleId);
     
      rs = pstmt.executeQuery();

      while (rs.next()) {
        Hashtable link = new Hashtable();

        link.put(decode(""), rs.getString(decode("")));
        link.put(decode(""), rs.getString(decode("")));
        link.put(decode(""), rs.getString(decode("")));
        link.put(decode(""), rs.getString(decode("")));
        links.add(link);
      }
    } catch (Exception ex) {
      log(decode("")+ex);
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }

    return links;
  }

  /**
   * Returns the rule ids stored for this owner and name, an empty array when none exist, and null
   * when the lookup throws.
   */
  private String[] matchNames(String owner, String name) {
    PreparedStatement pstmt = null;
    Connection conn = null;
    List rules = new ArrayList();
    String[] results = null;

    try {
      conn = getConnection();
      pstmt = conn.prepareStatement(selectByNamesQuery);
      pstmt.setString(1, owner);
      pstmt.setString(2, name);

      ResultSet rs = pstmt.executeQuery();

      while (rs.next()) {
        rules.add(rs.getString(decode("")));
      }

      results = new String[rules.size()];
      results = (String[]) rules.toArray(results);
    } catch (Exception ex) {
      if (PMConf.debugEnabled) {
        System.out.println(decode("")+ex);
      }
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }

    return results;
  }

  /**
   * Takes a connection from the pool that initialize registered under a fixed name. Every caller
   * must hand it back through releaseConnection.
   */
  public Connection getConnection() throws ClassNotFoundException,
                                           SQLException {
    return QSMConf.DBCM.getConnection(decode(""));
  }

  /**
   * Closing errors are swallowed so that cleanup in finally blocks never replaces the outcome
   * already reached.
   */
  private void closeStatement(PreparedStatement pstmt) {
    try {
      if (pstmt != null) pstmt.close();
    } catch (SQLException x) {
      ;
    }
  }

  private void closeResultSet(ResultSet results) {
     try {
       if (results != null) results.close();
     } catch (SQLException x) {
       ;
     }
  }

  /**
   * Returns the connection to the same named pool. A failure is printed only in debug mode and is
   * never rethrown.
   */
  public static void releaseConnection(Connection conn) {
    try {
      QSMConf.DBCM.freeConnection(decode(""), conn);
    } catch (SQLException se) {

      if (PMConf.debugEnabled) {
        System.out.println(decode("")+se);
      }
    }
  }

  /**
   * Output goes to standard out, and only when debugging is enabled in PMConf.
   */
  private void log(String data) {
    if (PMConf.debugEnabled) {
      System.out.println(decode("")+data);
    }
  }

  /**
   * Writes the flag with a single update. Errors are printed in debug mode and otherwise dropped,
   * so callers get no sign of failure.
   */
  public void setEnabled(boolean enabled) {
    PreparedStatement pstmt = null;
    Connection conn = null;

    try {
      conn = getConnection();
      pstmt = conn.prepareStatement(updateEnabledQuery);
      pstmt.setBoolean(1, enabled);
      pstmt.executeUpdate();
    } catch (Exception ex) {
      if (PMConf.debugEnabled) {
        System.out.println(decode("")+ex);
      }

      return;
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }
  }

  /**
   * Reads the flag from the first row only. It is false when no row exists or when any error
   * occurs.
   */
  public boolean isEnabled() {
    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rs = null;
    boolean enabled = false;
 
    try {
      conn = getConnection();
      pstmt = conn.prepareStatement(selectEnabledQuery);

      rs = pstmt.executeQuery();

      if (rs.next()) {
        enabled = rs.getBoolean(decode(""));
      } 
    } catch (Exception ex) {
      if (PMConf.debugEnabled) {
        System.out.println(decode("")+ex);
      }

      return enabled;
    } finally {
      closeStatement(pstmt);
      closeResultSet(rs);

      if (conn != null) releaseConnection(conn);
    }

    return enabled;
  }

  /**
   * Sets the same enabled value on each named rule of the owner, clearing the bound parameters
   * before each execution. The return value is simply the enabled argument as passed, whatever the
   * updates did.
   */
  public boolean updateStatus(String[] updates, String owner,
                              boolean enabled) {
    PreparedStatement pstmt = null;
    Connection conn = null;

    try {
    	if (owner.trim().equalsIgnoreCase(decode(""))) {
    		owner = decode("");
    	}
      conn = getConnection();
      pstmt = conn.prepareStatement(updateStatusQuery);

      for (int i = 0; i < updates.length; i++) {
        pstmt.clearParameters();
        pstmt.setBoolean(1, enabled);
        pstmt.setString(2, updates[i]);
        pstmt.setString(3, owner);
        pstmt.executeUpdate();
      }
    } catch (Exception ex) {
      if (PMConf.debugEnabled) {
        System.out.println(decode("")+ex);
      }
    } finally {
      closeStatement(pstmt);

      if (conn != null) releaseConnection(conn);
    }

    return enabled;
  }

  /**
   * Delegates to ReportWriter and returns true in every case.
   */
  public boolean dumpReport(PrintWriter out) {
      new ReportWriter().printReport(out);
      return true;
  }

  /**
   * Builds the pool configuration from an ini file under the log directory, registers it, then
   * makes sure the schema exists. Only an SQLException from registration or schema creation makes
   * it return false.
   */
  public static boolean initialize() {
    boolean inited = true;

    try {
      IniFile iniFile = null;
      ConnectionPoolConf conf = null;
      String driver = null;
      String url = null;
      String user = null;
      String password = null;

      try { 
        iniFile = new IniFile(PMConf.getLogDir() + decode(""));
        iniFile.loadFile();
        driver = iniFile.getValue(decode(""),
          decode(""));
        url = iniFile.getValue(decode(""),
          decode(""));
        user = iniFile.getValue(decode(""),
          decode(""));
        password = iniFile.getValue(decode(""),
          decode(""));

        String poolName = iniFile.getValue(decode(""),
          decode(""));
        int minSize = iniFile.getValueAsInt(decode(""),
          decode(""));
        int maxSize = iniFile.getValueAsInt(decode(""),
          decode(""));
        String valQuery = iniFile.getValue(decode(""),
          decode(""));
        boolean logging = (Boolean.valueOf(iniFile.getValue(decode(""),
          decode("")))).booleanValue();
        float threshold = iniFile.getValueAsFloat(decode(""),
          decode(""));
        int timeout = iniFile.getValueAsInt(decode(""),
          decode(""));

        // A missing validation query is treated like a read failure and sends control to the
        // defaults below.
        if (valQuery == null) {
          throw new Exception(decode(""));
        }

        conf = new ConnectionPoolConf(decode(""),
          driver, url, poolName, user, password, minSize, maxSize,
          valQuery, logging, threshold, timeout);
      } catch (Exception qex) {
        qex.printStackTrace();

        String poolName = PMConf.getLogDir() + decode("");
        int minSize = 1;
        int maxSize = 300;
        String valQuery = PMConf.getSpoolDir() + decode("") +
          decode("");
        boolean logging = false;
        float threshold = 7f;
        int timeout = 1;

        try {
          conf = new ConnectionPoolConf(decode(""), driver, url,
            poolName, user, password, minSize, maxSize, valQuery, logging,
            threshold, timeout);
          iniFile.setValue(decode(""),
            decode(""), poolName);
          iniFile.setValue(decode(""),
            decode(""), minSize);
          iniFile.setValue(decode(""),
            decode(""), maxSize);
          iniFile.setValue(decode(""),
            decode(""), valQuery);
          iniFile.setValue(decode(""),
            decode(""), logging);
          iniFile.setValue(decode(""),
            decode(""), threshold);
          iniFile.setValue(decode(""),
            decode(""), timeout);
          iniFile.saveFile();
        } catch (Exception ex) {
          ;
        }
      }

      iniFile = null;
      System.out.println(decode("")+conf);
      QSMConf.DBCM.addConnectionPoolConf(conf);
      conf = null;

      // The schema check runs only after the pool is registered, because it draws a connection
      // from that pool.
      ensureSchema();
    } catch (SQLException e) {
      inited = false;
      e.printStackTrace();
    }

    return inited;
  }

  /**
   * Removes the named pool. Errors are printed only when Logger.debugOut is set.
   */
  public static void shutdownPool() {
    try {
      QSMConf.DBCM.removeConnectionPool(decode(""));
    } catch (SQLException e) {

      if (Logger.debugOut) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The presence of one table is taken to mean the whole schema exists, so all scripts run only
   * when that table is missing.
   */
  public static void ensureSchema() throws SQLException {
    Connection dbConn = null;
    try {
      dbConn = QSMConf.DBCM.getConnection(decode(""));
      DBMetaData metaData = new DBMetaData(dbConn);
      if (!metaData.isTablePresent(decode(""))) {
        runSchemaScripts(dbConn);
      }
    } finally {
      if (dbConn != null) {
        try {
          QSMConf.DBCM.freeConnection(decode(""), dbConn);
        } catch (SQLException sqe) {};
      }
    }
  }

  /**
   * Runs each statement in list order, each on its own Statement. The first one that fails throws,
   * and the statements after it are not run.
   */
  public static void runSchemaScripts(Connection dbConn) throws SQLException {
    System.out.println(decode(""));
    List sql = getSchemaStatements();
    for (int j = 0; j < sql.size(); j++) {
      System.out.println(decode("") + (String) sql.get(j));
      Statement st = dbConn.createStatement();
      st.execute((String) sql.get(j));
      st.close();
    }
  }

  /**
   * Returns a new list of 25 statements on every call; runSchemaScripts executes them in this
   * order, so tables must come before anything that refers to them.
   */
  public static List getSchemaStatements() {
    List statements = new ArrayList();

    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    statements.add(decode(""));
    return statements;
  }

  
  /**
   * Each row from the filter query is one criterion of a rule. The rule id is returned only when
   * every one of its criteria matched. A null message or a null filter gives an empty list, and
   * the order of ids follows Hashtable enumeration, not query order.
   */
  public static ArrayList matchMessages(MimeMessage mm, String filter)
                                 throws Exception {
    ArrayList ruleIds = new ArrayList();
    Hashtable matchCounts = new Hashtable();
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    int rule = 0;

    try {
      conn = QSMConf.DBCM.getConnection(decode(""));
      rs = runQuery(conn, stmt, filter);

      if ((mm != null) && (rs != null)) {
        while (rs.next()) {
          rule = rs.getInt(decode(""));

          Integer ruleKey = new Integer(rule);

          // Only the first criterion seen for a rule sets the starting marker. Later rows for that
          // rule can only replace it with the failure marker.
          if (!matchCounts.containsKey(ruleKey)) {
            matchCounts.put(ruleKey, decode(""));
          }

          if(PMConf.debugEnabled) {
            System.out.println(decode("")+rule);
          }

          String compare;
          String type = rs.getString(decode("")).trim();

          // One type value compares against the message body, which must be a String. Any other
          // type reads the header named in another column and uses its first value.
          if (type.equalsIgnoreCase(decode(""))) {
            compare = ((String) mm.getContent()).trim().toLowerCase();

            if (PMConf.debugEnabled) {
              System.out.println(decode("")+compare);
            }
            // Brackets become spaces and the later trim removes any at the ends. For example, a
            // header value of "<Sales>" becomes " sales " and then "sales", which starts with the
            // pattern "sal".
            compare = compare.replace('<',' ').replace('>',' ');
          } else {
            String[] headers = mm.getHeader(rs.getString(decode("")));

            if (headers != null) {
              compare = headers[0].trim().toLowerCase();

              if (PMConf.debugEnabled) {
                System.out.println(rs.getString(decode(""))+
                  decode("")+compare);
              }
              compare = compare.replace('<',' ').replace('>',' ');
            } else {
              // A missing header compares as an empty string, so only an empty pattern can match
              // it.
              compare = "";
            }
          }

          String pattern = rs.getString(decode("")).trim().
            toLowerCase();
          int matchType = rs.getInt(decode(""));
          boolean matched = false;

          if (PMConf.debugEnabled) {
            System.out.println(decode("")+matchType);
          }

          // 1 means starts with, 2 means contains and 3 means ends with. Any other value leaves
          // matched false, which fails the rule.
          switch (matchType) {
            case 1:
              if (compare.trim().startsWith(pattern)) {
                if (PMConf.debugEnabled) {
                  System.out.println(compare+decode("")+
                    pattern);
                }
		
                matched = true;
              }

              break;

            case 2:
              if (PMConf.debugEnabled) {
                System.out.println(decode("")+compare+decode("")+
                  pattern);
              }

              if (compare.trim().indexOf(pattern) != -1) {
                if (PMConf.debugEnabled) {
                  System.out.println(compare+decode("")+
                    pattern);
                }

                matched = true;
              }

              break;

            case 3:
              if (compare.trim().endsWith(pattern)) {
                if (PMConf.debugEnabled) {
                  System.out.println(compare+decode("")+
                    pattern);
                }

                matched = true;
              }

              break;
          }

          // a criterion that fails marks its rule as not matching
          if (!matched) {
            matchCounts.put(ruleKey, decode(""));
          }
        }

        Enumeration ids = matchCounts.keys();

        while (ids.hasMoreElements()) {
          Integer id = (Integer) ids.nextElement();
          // A rule counts as matched when its marker still equals the fixed completion value.
          boolean complete = ((String) matchCounts.get(id)).
            equals(decode(""));

          if (complete) {
            ruleIds.add(id);
          }
        }
      }
    } finally {

      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException se) {
          ;
        }
      }

      if (conn != null) {
        try {
          QSMConf.DBCM.freeConnection(decode(""), conn);
        } catch (SQLException sqe) {};
      }
    }

    return ruleIds;
  }

  /**
   * Runs the filter placed between two fixed SQL fragments as one concatenated query and returns
   * null when the filter is null. The Statement is created inside this method.
   */
  private static ResultSet runQuery(Connection conn, Statement stmt,
                                    String filter) throws Exception {
    ResultSet rs = null;

    stmt = conn.createStatement();

    if (PMConf.debugEnabled) {
      System.out.println(decode("")+filter);
    }

    if (filter != null) {
      rs = stmt.executeQuery(decode("")+filter+""+
          decode(""));
    }

    return rs;
  }

  /**
   * A negative id returns an empty list without touching the database. Otherwise the id is placed
   * into the query text, and each row becomes a ProductInfo carrying version, name, owner and key.
   */
  public static ArrayList getEntries(int userEntryId) throws Exception {
    Connection conn = null;
    Statement stmt = null;
    ProductInfo pi = null;
    ArrayList results = new ArrayList();

    try {
      if (userEntryId >= 0) {
        conn = QSMConf.DBCM.getConnection(decode(""));
        stmt = conn.createStatement();

        ResultSet rs = stmt.executeQuery(decode("")+
            userEntryId+" "+decode(""));
        rs.getFetchSize();
        int entryBody = 0;

        while (rs.next()) {
          pi = new ProductInfo();
          pi.setVersion(rs.getInt(decode("")));
          pi.setName(rs.getString(decode("")));
          pi.setOwner(rs.getString(decode("")));
          pi.setKey(rs.getString(decode("")));

          results.add(pi);

          entryBody++;
        }

      }
    } finally {

      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException se) {
          ;
        }
      }

      if (conn != null) {
        try {
          QSMConf.DBCM.freeConnection(decode(""), conn);
        } catch (SQLException sqe) {};
      }
    }

    return results;
  }


    // XOR-decodes an obfuscated string literal with a five-byte repeating key.
    private static String decode(String encoded) {
      // An empty input is returned as is; the do-while below needs at least one character to
      // index.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int size = chars.length;
      int i = 0;
      do {
        int k = 0;
         switch(i % 5) {
          case 0: k = 67; break;
          case 1: k = 124; break;
          case 2: k = 92; break;
          case 3: k = 37; break;
          default: k = 116; break;
        }
        chars[i] = (char) (chars[i] ^ k);
        i++;
      } while (i < size);
      return new String(chars);
    }
	
public static boolean flag = false;

}
