// Stand-in for the QSM host's qlc.qsm.util.DBMetaData (no registry serves the host
// program). Written from the callers: reads the table names of a JDBC connection through its metadata when made
// (the callers hand the connection back before asking).
package qlc.qsm.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DBMetaData
{
  private final Set<String> tables = new HashSet<String> ();

  public DBMetaData (Connection conn) throws SQLException
  {
    DatabaseMetaData md = conn.getMetaData ();
    try (ResultSet rs = md.getTables (null, null, "%", null))
    {
      while (rs.next ())
        tables.add (rs.getString ("TABLE_NAME").toUpperCase ());
    }
  }

  /** true when a table of that name (any case) exists */
  public boolean isTablePresent (String table)
  {
    return table != null && tables.contains (table.toUpperCase ());
  }
}
