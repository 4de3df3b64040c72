package vkc.db.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Small JDBC helpers shared by the serializers.
 */
public class DBHelper {

    public static void close(Connection conn) {
        try {
            if (conn != null) conn.close();
        } catch (SQLException e) {
        }
    }

    public static void close(Statement stmt) {
        try {
            if (stmt != null) stmt.close();
        } catch (SQLException e) {
        }
    }

    public static void close(ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (SQLException e) {
        }
    }

    public static void rollBack(Connection conn) {
        try {
            if (conn != null) conn.rollback();
        } catch (SQLException e) {
        }
    }

    /** the last id handed out by connection, then by table and column */
    private static final Map issuedIds = new WeakHashMap();

    /**
     * @return the highest value of column in table plus one, 1 for an empty table; above the ids
     *         this connection took before, so a transaction may take several ids before it
     *         writes their rows.
     */
    public static Integer getNewId(Connection conn, String table, String column) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT MAX(" + column + ") FROM " + table);
            rs.next();
            int id = rs.getInt(1) + 1;
            synchronized (issuedIds) {
                Map issued = (Map) issuedIds.get(conn);
                if (issued == null) {
                    issued = new HashMap();
                    issuedIds.put(conn, issued);
                }
                String key = (table + "." + column).toUpperCase();
                Integer last = (Integer) issued.get(key);
                if (last != null && last.intValue() >= id) {
                    id = last.intValue() + 1;
                }
                issued.put(key, new Integer(id));
            }
            return new Integer(id);
        } finally {
            close(rs);
            close(stmt);
        }
    }

    /**
     * The variant for databases that hand out ids from a sequence; the generic database takes the
     * next free value of the column, whatever the url and sequence name.
     */
    public static Integer getNewId(Connection conn, String dbUrl, String sequence, String table, String column) throws SQLException {
        return getNewId(conn, table, column);
    }

    /**
     * Deletes the rows of table whose column equals value; the caller commits.
     */
    public static void deleteEntry(Connection conn, String table, String column, Integer value) throws SQLException {
        PreparedStatement pStmt = null;
        try {
            pStmt = conn.prepareStatement("DELETE FROM " + table + " WHERE " + column + " = ?");
            pStmt.setInt(1, value.intValue());
            pStmt.executeUpdate();
        } finally {
            close(pStmt);
        }
    }
}
