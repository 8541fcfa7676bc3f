/*
 * Hands out JDBC connections two ways: getConnection and releaseConnection borrow from and return
 * to the pool named by SchemaSetup.poolName, through a lazily fetched DBConnectionPoolManager.
 * openConnection instead opens an unpooled connection straight from DriverManager. Connections
 * taken with getConnection should go back through releaseConnection.
 */
package qlc.postmaster.mail.store2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import qlc.qsm.util.connpool.DBConnectionPoolManager;

/**
 * 数据库连接管理器，包含连接池资源管理和直接从数据库驱动获取连接两种方式
 */
public class DbConnections {

  /**
   * Cached pool manager, filled on the first getConnection or releaseConnection call and reused
   * after that.
   */
  private static DBConnectionPoolManager poolManager = null;

  /**
   * 从连接池获取连接
   * @return Connection
   * @throws SQLException
   */
  public static Connection getConnection() throws SQLException {
    if(poolManager == null) {
      poolManager = DBConnectionPoolManager.getInstance();
    }
    return poolManager.getConnection(SchemaSetup.poolName);
  }

  /**
   * 直接通过数据库驱动获取连接
   * @param dbName String
   * @return Connection
   * @throws SQLException
   */
  private static Connection openDriverConnection(String dbName) throws
      SQLException {
    String driverName = xorDecode("");
    // A failed driver load is only printed. The later DriverManager.getConnection call then throws
    // SQLException if no registered driver accepts the URL.
    try {
      Class.forName(driverName);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    String url = xorDecode("");
    url += dbName;

    String username = xorDecode("");
    String password = "";
    return DriverManager.getConnection(url, username, password);
  }

  public static Connection openConnection(String dbName)
      throws SQLException {
    return openDriverConnection(dbName);
  }

  public static void releaseConnection(Connection con) {
    try {
      if (poolManager == null) {
        poolManager = DBConnectionPoolManager.getInstance();
      }
      poolManager.freeConnection(SchemaSetup.poolName, con);

    }
    catch (Exception ex) {
      // Failures while returning a connection are printed and swallowed, so callers never learn
      // that a release failed.
      ex.printStackTrace();
    }
  }

  private static String xorDecode(String src) {
      // Each character is XORed with the seed at index i mod 5; for example, index 6 uses seed
      // index 1. Running the routine twice on a string gives back the input.
      char[] seedArray={'L','\020','\016','\017','!'};
      char[] strArray=src.toCharArray();
      int strLen=strArray.length;
      int seedArrayLen=seedArray.length;
      for (int i = 0; i < strLen; i++) {
          strArray[i]=(char)(seedArray[i%seedArrayLen] ^ strArray[i]);
      }
      return new String(strArray);
  }
}
