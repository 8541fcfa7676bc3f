/*
 * Sets up a named database connection pool from settings in an ini file under the log directory,
 * checks that the schema and per-folder tables exist, and removes the pool again.
 * initConnectionPool reads the pool's settings from a section whose name ends with poolName. If a
 * read fails or the spool path is missing, it swaps in built-in defaults, writes them back to the
 * file and then registers the result with QSMConf.DBCM. checkTablesPresent calls
 * initConnectionPool itself before it reads metadata.
 */
package postmaster.convert;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import postmaster.client.PMConf;
import qlc.postmaster.mail.store2.DbConnections;
import qlc.postmaster.mail.store2.DbStatements;
import qlc.postmaster.mail.store2.MailRepository;
import qlc.postmaster.mail.store2.PathBuilder;
import qlc.qsm.QSMConf;
import qlc.qsm.log.Logger;
import qlc.qsm.util.DBMetaData;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.connpool.ConnectionPoolConf;
import qlc.qsm.util.connpool.DBConnectionPoolManager;

public class DatabaseBootstrap
{
  /**
   * Appended to each ini section name and to the default spool path, and used as the key when the
   * pool is removed.
   */
  public static String poolName = xorDecodeString("");

  public static DBConnectionPoolManager connectionPoolManager = null;

  /**
   * Returns true whenever it completes, so a bad setting is not reported to the caller; the
   * default branch handles it.
   */
  public static boolean initConnectionPool()
  {
    if (connectionPoolManager == null) {
      connectionPoolManager = DBConnectionPoolManager.getInstance();
    }

    // The result of mkdir is ignored, so a directory that already exists is fine; it creates only
    // the last level of the path.
    File mkbase = new File(PathBuilder.buildBasePath());
    mkbase.mkdir();

    ConnectionPoolConf Conf = null;
    IniFile iniFile = null;
    // Protocol, path, user and password are declared outside the try so the default branch can
    // reuse whichever were read before a failure; the other settings fall to defaults.
    String dbProtocol = null;
    String dbPath = null;
    String dbUser = null;
    String dbPassword = null;
    try {
        iniFile = new IniFile(PMConf.getLogDir() + xorDecodeString(""));
        iniFile.loadFile();

        dbProtocol = iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""));

        dbPath = iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""));

        dbUser = iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""));

        dbPassword = iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""));

        String dbDriver = iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""));

        int minConnections = iniFile.getValueAsInt(xorDecodeString("") + poolName, xorDecodeString(""));

        int maxConnections = iniFile.getValueAsInt(xorDecodeString("") + poolName, xorDecodeString(""));

        String splPath = iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""));

        boolean failFast = Boolean.valueOf(iniFile.getValue(xorDecodeString("") + poolName, xorDecodeString(""))).booleanValue();

        float idleTimeout = iniFile.getValueAsFloat(xorDecodeString("") + poolName, xorDecodeString(""));

        int waitExhausting = iniFile.getValueAsInt(xorDecodeString("") + poolName, xorDecodeString(""));

        // A missing spool path counts as a broken configuration and sends control to the default
        // branch.
        if (splPath == null) {
            throw new Exception(xorDecodeString(""));
        }

        Conf = new ConnectionPoolConf(poolName, dbProtocol, dbPath, dbDriver, dbUser, dbPassword, minConnections, maxConnections, splPath, failFast, idleTimeout, waitExhausting);
    }
    catch (Exception e)
    {
      e.printStackTrace();

      // fall back to defaults and write them back to the ini file
      String def_dbDriver = PathBuilder.buildSubPath();
      int def_minConnections = 10;
      int def_maxConnections = 300;
      String def_splPath = PMConf.getSpoolDir() + poolName + xorDecodeString("");
      boolean def_failFast = false;
      float def_idleTimeout = 7.0F;
      int def_waitExhausting = 5;

      try
      {
        // The configuration is built before the write-back, so the defaults are still registered
        // if saving fails, for example when iniFile is null because its constructor threw.
        Conf = new ConnectionPoolConf(poolName, dbProtocol, dbPath, def_dbDriver, dbUser,
          dbPassword, def_minConnections, def_maxConnections, def_splPath, def_failFast, def_idleTimeout, def_waitExhausting);

        // Writes back only the seven settings that have defaults, leaving protocol, path, user and
        // password as they were.
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_dbDriver);
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_minConnections);
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_maxConnections);
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_splPath);
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_failFast);
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_idleTimeout);
        iniFile.setValue(xorDecodeString("") + poolName, xorDecodeString(""), def_waitExhausting);
        iniFile.saveFile();
      }
      catch (Exception localException1)
      {
      }
    }
    iniFile = null;
    // Conf is null here only if building the default configuration threw.
    QSMConf.DBCM.addConnectionPoolConf(Conf);
    Conf = null;
    return true;
  }

  /**
   * Returns true when the base table exists, creating the schema if needed, and each folder key
   * either has its table or passes MailRepository.isValidFolderName. An empty map needs only the
   * base table, and any exception gives false.
   */
  public static boolean checkTablesPresent(HashMap someFolders)
  {
      try {
          initConnectionPool();

          Connection conn = DbConnections.getConnection();
          DBMetaData meta = new DBMetaData(conn);
          DbConnections.releaseConnection(conn);

          boolean run = meta.isTablePresent(xorDecodeString(""));
          if (!run) {
              run = DbStatements.createSchema();
              if (!run) {
                  return false;
              }
          }

          Iterator folderIt = someFolders.keySet().iterator();
          while (folderIt.hasNext()) {
              String folderName = (String)folderIt.next();
              // The table name is the folder name plus a fixed suffix; the map's values are not
              // read.
              String tableName = folderName + xorDecodeString("");
              new StringBuffer().append(folderName).append(xorDecodeString("")).toString();

              run = meta.isTablePresent(tableName);
              if (!run) {
                  // A missing folder table is accepted for a valid folder name and is not created
                  // here.
                  run = MailRepository.isValidFolderName(folderName);
                  if (!run) {
                      return false;
                  }
              }
          }

          return true;
      } catch (SQLException e2) {
          e2.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
      }
      return false;
  }

  /**
   * connectionPoolManager must already be set by initConnectionPool; SQL failures are printed only
   * when Logger.debugOut is on.
   */
  public static void shutdownConnectionPool()
  {
    try {
        connectionPoolManager.removeConnectionPool(poolName);
    } catch (SQLException e) {
        if (Logger.debugOut) {
            e.printStackTrace();
        }
        if (INIConverter.mode == 0);
    }
  }

  // Decodes the XOR-masked string constants.
  private static String xorDecodeString(String arg) {
    // XORs each character with one of five fixed values chosen by its position modulo 5; because
    // XOR undoes itself, a second pass returns the input.
    char[] array = arg.toCharArray();
    for (int i = 0, n = array.length; i < n; i++) {
      switch (i % 5) {
      case 0:
        array[i] = (char) (array[i] ^ 0x79);
        break;
      case 1:
        array[i] = (char) (array[i] ^ 0x6);
        break;
      case 2:
        array[i] = (char) (array[i] ^ 0x75);
        break;
      case 3:
        array[i] = (char) (array[i] ^ 0x2);
        break;
      default:
        array[i] = (char) (array[i] ^ 0xC);
      }
    }
    return new String(array);
  }
}
