// Stand-in for the QSM host's class qlc.qsm.util.connpool.ConnectionPoolConf (settings of one JDBC
// connection pool of the host); not part of PostMaster.
package qlc.qsm.util.connpool;

public class ConnectionPoolConf {
    String poolName;
    String driver;
    String urlPrefix;
    String database;
    String user;
    String password;
    int minConnections;
    int maxConnections;
    String logPath;
    boolean logging;
    float idleMinutes;
    int waitSeconds;

    /**
     * @param poolName       name the pool is asked for by
     * @param driver         JDBC driver class, loaded if not empty
     * @param urlPrefix      start of the JDBC URL (e.g. the sub-protocol)
     * @param database       rest of the JDBC URL (database path or name)
     * @param user           database user (none if null or empty)
     * @param password       database password
     * @param minConnections idle connections kept open
     * @param maxConnections most connections open at once
     * @param logPath        file the pool logs to when logging is on
     * @param logging        whether the pool logs
     * @param idleMinutes    idle time after which connections above the minimum are closed
     * @param waitSeconds    time to wait for a free connection when all are in use
     */
    public ConnectionPoolConf(String poolName, String driver, String urlPrefix, String database,
            String user, String password, int minConnections, int maxConnections,
            String logPath, boolean logging, float idleMinutes, int waitSeconds) {
        this.poolName = poolName;
        this.driver = driver;
        this.urlPrefix = urlPrefix;
        this.database = database;
        this.user = user;
        this.password = password;
        this.minConnections = minConnections;
        this.maxConnections = maxConnections;
        this.logPath = logPath;
        this.logging = logging;
        this.idleMinutes = idleMinutes;
        this.waitSeconds = waitSeconds;
    }

    String getUrl() {
        return (urlPrefix == null ? "" : urlPrefix) + (database == null ? "" : database);
    }

    public String toString() {
        return poolName + " [" + getUrl() + ", driver " + driver + ", user " + user
                + ", connections " + minConnections + ".." + maxConnections
                + ", idle " + idleMinutes + " min, wait " + waitSeconds + " s"
                + (logging ? ", log " + logPath : "") + "]";
    }
}
