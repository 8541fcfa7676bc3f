/*
 * Builds one tab-separated text line per account and stores it in a Properties object under a key
 * derived from the account name; there is one filling method each for MailRule, Mailing and plain
 * Account data. Each method puts a new StringBuffer in the shared buffer field, stores the name in
 * key, and appends the fields in a fixed order. Some values are appended only when their boolean
 * is true and the debug flag is zero. Whitelist and blacklist entries are joined with spaces, then
 * the line is stored and the buffer cleared. Because buffer, key and joined are instance fields,
 * calls on one instance overwrite each other's working state.
 */
package qlc.postmaster.util;
import java.util.ArrayList;
import java.util.Properties;
import postmaster.client.PMConf;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.Mailing;
import qlc.qsm.config.Configuration;

public class ProfileExporter {
  
  /** The file the exported profiles are written to (MailReport attaches it). */
  public static final String exportPath = PMConf.getSpoolDir() + decode("");
  /** The log file of the profile export (LogDisplayServlet shows it). */
  public static final String logPath = PMConf.getSpoolDir() + decode("");
  
  private Configuration configuration;
  /** The properties the filled entries are stored in. */
  private Properties props;
  
  /**
   * Space-joined text of the list currently being written; it is reset before the whitelist and
   * again before the blacklist.
   */
  private String joined;
  /** In use for processing fill actions. */
  private StringBuffer buffer = null;
  /**
   * Name of the account being written, used both as the first field and as the suffix of the
   * property key.
   */
  private String key = "";
  
  /*
   * filling methods start here 
   */
  
  /**
   * Fills the system user data into properties
   * @param acc account
   * @throws Exception when something went wrong
   */
  private void fillPropertyAsSystemUser(Account acc) throws Exception {
    // Read once per call, so every gating check in one call sees the same value.
    int debugFlag = DefinedLogConfig.debugMode;
    
    // Throws ClassCastException unless the caller passes a MailRule.
    MailRule mlrl = (MailRule) acc;
    
    buffer = new StringBuffer();
    
    key= mlrl.getName();
    buffer.append( decode("") + key + "\t");
     
    buffer.append( decode("") + mlrl.getAddress() + "\t");
    buffer.append( decode("") + mlrl.getAlias() + "\t");
    buffer.append( decode("") + mlrl.isVerified() + "\t");
    buffer.append( decode("") + mlrl.getMarked() + "\t");
      
    buffer.append( decode("") + mlrl.getStopped() + "\t");
    // With the flag zero, a stopped rule gets an extra quota field with a tab, while any other
    // rule gets only decode's result with no tab, so the field count depends on the boolean.
    if (debugFlag == 0) {
      if (mlrl.getStopped() == true) buffer.append( decode("") + mlrl.getQuota() + "\t");
      else buffer.append( decode(""));
    }
    
    buffer.append( decode("") + mlrl.isEnabled2() + "\t");
    if (debugFlag == 0) {
      if (mlrl.isEnabled2() == true) buffer.append( decode("") + mlrl.getTimeout2() + "\t");
      else buffer.append( decode(""));
    }
    
    buffer.append( decode("") + mlrl.isTracing() + "\t");
    if (debugFlag == 0) {
      if (mlrl.isTracing() == true) buffer.append( decode("") + mlrl.getBatchSize() + "\t");
      else buffer.append( decode(""));
    }
    
    buffer.append( decode("") + mlrl.isDirty() + "\t");
    buffer.append( decode("") + mlrl.getValidFrom() + "\t");
    buffer.append( decode("") + mlrl.getValidUntil() + "\t");
    buffer.append( decode("") + mlrl.getTimeFilter() + "\t");
    buffer.append( decode("") + mlrl.getRetryLimit() + "\t");
    buffer.append( decode("") + mlrl.getPriority() + "\t");
    ArrayList whl = mlrl.getWhitelist();
    joined = new String(); 
    int i = 0;
    // with a non-zero flag the first entry is taken before any size check
    boolean takeEntry = debugFlag != 0;
    // With the flag zero, takeEntry starts false, so each pass adds whl[i] plus a space until i
    // reaches the size; for ["a","b"] joined becomes "a b ", and the trim writes "a b". An empty
    // list gives an empty field that is still followed by a tab.
    while (true) {
      if (!takeEntry && i >= whl.size()) {
        buffer.append( decode("") + joined.trim() + "\t");
        // The same variable is reused for the blacklist, which is joined the same way in the loop
        // below.
        whl = mlrl.getBlacklist();
        joined = new String();
        if (debugFlag == 0) {
          for (int j = 0; j < whl.size(); j++) {
            joined = joined + (String) whl.get(j) + " ";
          }
          buffer.append( decode("") + joined.trim() + "\t");
          whl = null;
          buffer.append( decode("") + mlrl.isQuiet() + "\t");
          buffer.append( decode("") + mlrl.isDebug() + "\t");
          buffer.append( decode("") + mlrl.isEnabled2() + "\t");
          buffer.append( decode("") + mlrl.getLogged() + "\t");
          buffer.append( decode("") + mlrl.getBounced() + "\t");
          // The last field has no trailing tab, so the stored line ends with a value.
          buffer.append( decode("") + mlrl.getForwardCopy());
          // Properties.setProperty replaces any earlier value, so a second account with the same
          // name overwrites the first.
          props.setProperty(decode("") + key, buffer.toString());
          // toString has already produced the stored String, so clearing the buffer leaves the
          // stored entry unchanged.
          buffer.delete(0, buffer.length());
          return;
        }
      } else {
        joined = joined + (String) whl.get(i) + " ";
      }
      i++;
      // Only the first pass can take an entry without the size check.
      takeEntry = false;
    }
  }
  
  /**
   * Fills the gateway user data into properties
   * @param acc account
   * @throws Exception when something went wrong
   */
  private void fillPropertyAsGatewayUser(Account acc) throws Exception {
    int debugFlag = DefinedLogConfig.debugMode;
    // Throws ClassCastException unless the caller passes a Mailing.
    Mailing ml = (Mailing) acc;
    
    buffer = new StringBuffer();
    
    key= ml.getName();
    buffer.append( decode("") + key + "\t");
    
    buffer.append( decode("") + ml.getAddress() + "\t");
    buffer.append( decode("") + ml.getAlias() + "\t");
    buffer.append( decode("") + ml.isVerified() + "\t");
    
    buffer.append( decode("") + ml.isEnabled2() + "\t");
    if (debugFlag == 0) {
      if (ml.isEnabled2() == true) buffer.append( decode("") + ml.getTimeout2() + "\t");
      else buffer.append( decode(""));
    }
    
    buffer.append( decode("") + ml.isTracing() + "\t");
    if (debugFlag == 0) {
      if (ml.isTracing() == true) buffer.append( decode("") + ml.getBatchSize() + "\t");
      else buffer.append( decode(""));
    }
    
    // A null transport throws NullPointerException here, before the line is stored.
    buffer.append( decode("") + ml.getTransport().getLabel() + "\t");
    buffer.append( decode("") + ml.isDirty() + "\t");
    buffer.append( decode("") + ml.getValidFrom() + "\t");
    buffer.append( decode("") + ml.getValidUntil() + "\t");
    buffer.append( decode("") + ml.isScheduled() + "\t");
    buffer.append( decode("") + ml.getRetryLimit() + "\t");
    buffer.append( decode("") + ml.getPriority() + "\t");
    ArrayList whl = ml.getWhitelist();
    joined = new String(); 
    int i = 0;
    // with a non-zero flag the first entry is taken before any size check
    boolean takeEntry = debugFlag != 0;
    while (true) {
      if (!takeEntry && i >= whl.size()) {
        buffer.append( decode("") + joined.trim() + "\t");
        whl = ml.getBlacklist();
        joined = new String();
        if (debugFlag == 0) {
          for (int j = 0; j < whl.size(); j++) {
            joined = joined + (String) whl.get(j) + " ";
          }
          buffer.append( decode("") + joined.trim() + "\t");
          whl = null;
          buffer.append( decode("") + ml.isQuiet() + "\t");
          buffer.append( decode("") + ml.isDebug() + "\t");
          buffer.append( decode("") + ml.isEnabled2() + "\t");
          buffer.append( decode("") + ml.isKeepCopy() + "\t");
          buffer.append( decode("") + ml.isCompressed() + "\t");
          // As in the rule line, the final field has no trailing tab.
          buffer.append( decode("") + ml.isVerifyCert());
          props.setProperty(decode("") + key, buffer.toString());
          buffer.delete(0, buffer.length());
          return;
        }
      } else {
        joined = joined + (String) whl.get(i) + " ";
      }
      i++;
      takeEntry = false;
    }
  }

  /**
   * Fills the alias user data into properties
   * @param acc account
   * @throws Exception when something went wrong
   */
  private void fillPropertyAsAliasUser(Account acc) throws Exception {
    // No cast is made, so any Account can be written as an alias entry; it carries fewer fields
    // than the other two kinds.
    int debugFlag = DefinedLogConfig.debugMode;
    
    buffer = new StringBuffer();
    
    key= acc.getName();
    buffer.append( decode("") + key + "\t");
    
    buffer.append( decode("") + acc.getAddress() + "\t");
    buffer.append( decode("") + acc.isVerified() + "\t");
    
    buffer.append( decode("") + acc.isEnabled2() + "\t");
    if (debugFlag == 0) {
      if (acc.isEnabled2() == true) buffer.append( decode("") + acc.getTimeout2() + "\t");
      else buffer.append( decode(""));
    }
    
    buffer.append( decode("") + acc.isDirty() + "\t");
    buffer.append( decode("") + acc.getValidFrom() + "\t");
    buffer.append( decode("") + acc.getValidUntil() + "\t");
    
    ArrayList whl = acc.getWhitelist();
    joined = new String(); 
    int i = 0;
    // with a non-zero flag the first entry is taken before any size check
    boolean takeEntry = debugFlag != 0;
    while (true) {
      if (!takeEntry && i >= whl.size()) {
        buffer.append( decode("") + joined.trim() + "\t");
        whl = acc.getBlacklist();
        joined = new String();
        if (debugFlag == 0) {
          for (int j = 0; j < whl.size(); j++) {
            joined = joined + (String) whl.get(j) + " ";
          }
          buffer.append( decode("") + joined.trim() + "\t");
          whl = null;
          // Unlike the other two kinds, this line ends with the tab written after the blacklist
          // field.
          props.setProperty(decode("") + key, buffer.toString());
          buffer.delete(0, buffer.length());
          return;
        }
      } else {
        joined = joined + (String) whl.get(i) + " ";
      }
      i++;
      takeEntry = false;
    }
  }

  /**
   * Returns its argument unchanged, so each prefix is exactly the literal passed at the call site.
   */
  private static String decode(String s) {
    return s;
  }
  
}
