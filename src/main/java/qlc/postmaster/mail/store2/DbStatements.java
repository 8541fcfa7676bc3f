/*
 * Runs DDL statements built from decoded fragments and a caller-supplied table name. Each method
 * borrows a pooled connection from DbConnections, executes one Statement and returns the
 * connection in finally. Failures show only as a false return, with the stack trace printed in
 * every method except createSchema. createTable and recreateTable finish by calling dropTable or
 * dropIndex, which fetch their own connection, so two pooled connections are held at once during
 * those calls.
 */
package qlc.postmaster.mail.store2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 数据库操作SQL语句封装类
 */
public class DbStatements {

  public static boolean createTable(String tableName) {
    Connection con = null;
    Statement stat = null;
    // The real table name is the caller's name plus a decoded suffix. dropTable builds the same
    // suffixed name from the same base name.
    String realTableName = tableName + xorDecode("");
    try {
      con = DbConnections.getConnection();
      stat = con.createStatement();

      StringBuffer strBuf = new StringBuffer();
      strBuf.append(xorDecode(""));
      strBuf.append(realTableName);
      strBuf.append(xorDecode(""));
      strBuf.append(xorDecode(""));
      strBuf.append(xorDecode(""));
      stat.execute(strBuf.toString());
      // Runs only after the first statement succeeded. Its boolean result is ignored, so
      // createTable returns true even if this step returns false.
      dropTable(tableName);
      return true;
    }
    catch (SQLException ex) {
      ex.printStackTrace();
      return false;
    }
    finally {
      // The statement is closed before the connection is released. A close failure is ignored, so
      // the connection still goes back to the pool.
      try {
        if (stat != null) {
          stat.close();
        }
      }
      catch (SQLException ex1) {
      }
      if (con != null) {
        DbConnections.releaseConnection(con);
      }
    }
  }

  /**
   * 直接创建Schema
   * @return boolean
   */
  public static boolean createSchema(){
    Connection con = null;
    Statement stat = null;
    try{
      con = DbConnections.getConnection();
      stat = con.createStatement();

      StringBuffer strBuf = new StringBuffer();
      strBuf.append(xorDecode(""));
      stat.execute(strBuf.toString());   
      return true;
    }catch(SQLException ex){
      
      // The SQLException is neither printed nor rethrown here, so false is the only sign of
      // failure.
      return false;
    }finally{
      try {
        if (stat != null) {
          stat.close();
        }
      }
      catch (SQLException ex1) {
      }
      if (con != null) {
        DbConnections.releaseConnection(con);
      }
    }
   
  }
  
  public static boolean recreateTable(String indexTableName) {
    String realIndexTableName = indexTableName + xorDecode("");
    Connection con = null;
    Statement stat=null;
    try{
      con = DbConnections.getConnection();
      stat = con.createStatement();

      StringBuffer strBuf = new StringBuffer();
      strBuf.append(xorDecode(""));
      strBuf.append(realIndexTableName);
      strBuf.append(xorDecode(""));
      strBuf.append(xorDecode(""));
      strBuf.append(xorDecode(""));
      strBuf.append(xorDecode(""));
      
      stat.execute(strBuf.toString());
      // Passes the base name, not realIndexTableName. dropIndex appends the suffix itself and uses
      // both forms in its statement.
      dropIndex(indexTableName);
      return true;
    }catch(SQLException e){
      e.printStackTrace();
      return false;
    }finally{
      try {
        if (stat != null) {
          stat.close();
        }
      }
      catch (SQLException ex1) {
      }
      if (con != null) {
        DbConnections.releaseConnection(con);
      }
    }
  }

  public static boolean dropTable(String tableName) {
    String realIndexTableName = tableName + xorDecode("");
    Connection con = null;
    Statement stat = null;
    try {
      con = DbConnections.getConnection();

      StringBuffer strBuf = new StringBuffer();
      strBuf.append(xorDecode(""));
      strBuf.append(realIndexTableName);
      strBuf.append(xorDecode(""));
      strBuf.append(realIndexTableName);
      strBuf.append(xorDecode(""));
      stat = con.createStatement();
      stat.execute(strBuf.toString());
    }catch(SQLException ex){
      ex.printStackTrace();
    return false;
  }finally{
   if(con!= null){
      DbConnections.releaseConnection(con);
    }
  }
    return true;
  }
  public static boolean dropIndex(String tableName){
    String realIndexTableName = tableName + xorDecode("");
    Connection con = null;
    Statement stat = null;
    try {
      con = DbConnections.getConnection();

      StringBuffer strBuf = new StringBuffer();
      // The unsuffixed name and then the suffixed name go into the statement in that order,
      // between decoded fragments.
      strBuf.append(xorDecode("")).append(tableName).append(xorDecode("")).append(realIndexTableName)
          .append(xorDecode(""));
      stat = con.createStatement();
      stat.execute(strBuf.toString());
    }catch(SQLException e){
      e.printStackTrace();
      return false;
    }finally{
      if(con!= null){
        DbConnections.releaseConnection(con);
      }
    }
    return true;
  }


 
  private static String xorDecode(String src) {
      // Same XOR routine as DbConnections, but with its own five-character seed, so fragments
      // meant for one class do not decode with the other's seed.
      char[] seedArray={'N','o','^','\001','V'};
      char[] strArray=src.toCharArray();
      int strLen=strArray.length;
      int seedArrayLen=seedArray.length;
      for (int i = 0; i < strLen; i++) {
          strArray[i]=(char)(seedArray[i%seedArrayLen] ^ strArray[i]);
      }
      return new String(strArray);
  }

  public static boolean prepareTables(String tableName) {
    // Delegates directly to createTable and returns its result unchanged.
    return createTable(tableName);
  }
}
