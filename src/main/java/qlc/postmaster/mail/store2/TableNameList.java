package qlc.postmaster.mail.store2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class TableNameList {
    private ArrayList tableNames = new ArrayList();
    private boolean loaded = false;

    
    public boolean loadTableNames()
        throws SQLException
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet tableResults = null;

        try {
            loaded = false;
            conn = DbConnections.getConnection();
            stmt = conn.createStatement();
            tableResults = stmt.executeQuery(decode("")); 

            /* Load table name list. */
            while (tableResults.next()) {
                String msgTableName = tableResults.getString(decode(""));
    	        tableNames.add(msgTableName);
            }
            loaded = true;
            return true;
        }
        finally {
            if (conn != null) DbConnections.releaseConnection(conn);
            if (stmt != null) stmt.close();
            if (tableResults != null) tableResults.close();
        }
    }
    
    
    /**
     * Checks for the existence of a table in the local list.
     * 
     * A call to this method will load the table names into memory if they haven't already been loaded.
     * 
     * @param tableName Table name to ensure for presence.
     * @return True if table was found.
     * @throws SQLException
     */
    public boolean containsTable(String tableName)
        throws SQLException
    {    
        if (!loaded) {
            if (!loadTableNames()) return false;
        }
        
        for (Iterator i = tableNames.iterator(); i.hasNext(); ) {
        	if (tableName.equalsIgnoreCase((String) i.next())) {
                return true;
            }
        }
        return false;
    }
	/* Unscrambling method */
	private static String decode(String strEnc) {
		if (strEnc.length() == 0) return strEnc;
		char[] chrArray = strEnc.toCharArray();
		int length = chrArray.length;
		int k = 0;
		do {
			int key;
			switch (k % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 54;
					break;
			}
			chrArray[k] = (char) (chrArray[k] ^ key);
			k++;
		} while (k < length);
		return new String(chrArray);
	}
}
