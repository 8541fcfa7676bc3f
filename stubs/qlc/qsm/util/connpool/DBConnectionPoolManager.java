// Stand-in for the QSM host's class qlc.qsm.util.connpool.DBConnectionPoolManager; not part of PostMaster.
// Named JDBC connection pools over DriverManager, set up from ConnectionPoolConf.
package qlc.qsm.util.connpool;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class DBConnectionPoolManager {
    private static DBConnectionPoolManager instance = null;

    /** pool name -> Pool */
    private Hashtable pools = new Hashtable();

    public static synchronized DBConnectionPoolManager getInstance() {
        if (instance == null) {
            instance = new DBConnectionPoolManager();
        }
        return instance;
    }

    /** Sets up (or replaces the settings of) the pool the conf names; connections open on demand. */
    public void addConnectionPoolConf(ConnectionPoolConf conf) {
        Pool old;
        synchronized (this) {
            old = (Pool) pools.put(conf.poolName, new Pool(conf));
        }
        if (old != null) {
            old.closeAll();
        }
    }

    public Connection getConnection(String poolName) throws SQLException {
        return pool(poolName).get();
    }

    public void freeConnection(String poolName, Connection conn) throws SQLException {
        pool(poolName).free(conn);
    }

    /** Closes every connection of the pool and forgets it. */
    public void removeConnectionPool(String poolName) throws SQLException {
        Pool pool;
        synchronized (this) {
            pool = (Pool) pools.remove(poolName);
        }
        if (pool == null) {
            throw new SQLException("no connection pool " + poolName);
        }
        pool.closeAll();
    }

    private synchronized Pool pool(String poolName) throws SQLException {
        Pool pool = (Pool) pools.get(poolName);
        if (pool == null) {
            throw new SQLException("no connection pool " + poolName);
        }
        return pool;
    }

    private static class Idle {
        Connection conn;
        long since;

        Idle(Connection conn) {
            this.conn = conn;
            this.since = System.currentTimeMillis();
        }
    }

    private static class Pool {
        private ConnectionPoolConf conf;
        private LinkedList idle = new LinkedList();
        private int inUse = 0;
        private boolean closed = false;

        Pool(ConnectionPoolConf conf) {
            this.conf = conf;
        }

        synchronized Connection get() throws SQLException {
            long deadline = System.currentTimeMillis() + conf.waitSeconds * 1000L;
            while (true) {
                if (closed) {
                    throw new SQLException("connection pool " + conf.poolName + " is closed");
                }
                while (!idle.isEmpty()) {
                    Connection conn = ((Idle) idle.removeFirst()).conn;
                    if (!conn.isClosed()) {
                        inUse++;
                        return conn;
                    }
                }
                if (conf.maxConnections <= 0 || inUse < conf.maxConnections) {
                    Connection conn = open();
                    inUse++;
                    return conn;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    log("no free connection");
                    throw new SQLException("connection pool " + conf.poolName + ": all "
                            + conf.maxConnections + " connections in use");
                }
                try {
                    wait(left);
                } catch (InterruptedException ie) {
                    throw new SQLException("interrupted waiting for a connection");
                }
            }
        }

        synchronized void free(Connection conn) throws SQLException {
            if (conn == null) {
                return;
            }
            inUse = Math.max(0, inUse - 1);
            if (closed || conn.isClosed()) {
                conn.close();
            } else {
                idle.addLast(new Idle(conn));
            }
            closeIdle();
            notifyAll();
        }

        /** Closes connections idle longer than the idle time while more than the minimum are idle. */
        private void closeIdle() {
            long limit = System.currentTimeMillis() - (long) (conf.idleMinutes * 60000f);
            Iterator it = idle.iterator();
            while (it.hasNext() && idle.size() > conf.minConnections) {
                Idle entry = (Idle) it.next();
                if (entry.since < limit) {
                    it.remove();
                    close(entry.conn);
                }
            }
        }

        synchronized void closeAll() {
            closed = true;
            while (!idle.isEmpty()) {
                close(((Idle) idle.removeFirst()).conn);
            }
            notifyAll();
        }

        private Connection open() throws SQLException {
            if (conf.driver != null && conf.driver.length() > 0) {
                try {
                    Class.forName(conf.driver);
                } catch (ClassNotFoundException cnfe) {
                    throw new SQLException("JDBC driver " + conf.driver + " not found");
                }
            }
            Properties props = new Properties();
            if (conf.user != null && conf.user.length() > 0) {
                props.put("user", conf.user);
                props.put("password", conf.password == null ? "" : conf.password);
            }
            Connection conn = DriverManager.getConnection(conf.getUrl(), props);
            log("opened connection " + (inUse + idle.size() + 1));
            return conn;
        }

        private void close(Connection conn) {
            try {
                conn.close();
                log("closed connection");
            } catch (SQLException e) {
                log("closing connection: " + e.getMessage());
            }
        }

        private void log(String text) {
            if (!conf.logging || conf.logPath == null || conf.logPath.length() == 0) {
                return;
            }
            try {
                PrintWriter out = new PrintWriter(new FileWriter(conf.logPath, true));
                out.println(new Date() + " " + conf.poolName + ": " + text);
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
