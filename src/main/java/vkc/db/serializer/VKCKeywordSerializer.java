package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import vkc.db.entities.VKCKeyword;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;

/**
 * Keeps each term once in table KEYWORDS; the keywords of a category, a user, ... are rows
 * (owner id, KEYWORDID) of a table of their own such as CATEGORYKEYWORDS (CATEGORYID, KEYWORDID).
 */
public class VKCKeywordSerializer {

    /**
     * Replaces the keywords of the owner in table by the given ones, in their order; the caller
     * commits.
     */
    public static final void saveKeywords(Connection conn, Collection keywords, String table, String column, Integer id)
            throws DBException {
        PreparedStatement find = null;
        PreparedStatement insert = null;
        ResultSet rs = null;
        try {
            DBHelper.deleteEntry(conn, table, column, id);
            find = conn.prepareStatement("SELECT KEYWORDID FROM KEYWORDS WHERE TERM = ?");
            insert = conn.prepareStatement("INSERT INTO " + table + " (" + column + ", KEYWORDID, POSITION) VALUES (?, ?, ?)");
            int position = 0;
            for (Iterator it = keywords.iterator(); it.hasNext();) {
                String term = ((VKCKeyword) it.next()).getTerm();
                find.setString(1, term);
                rs = find.executeQuery();
                Integer keywordId;
                if (rs.next()) {
                    keywordId = new Integer(rs.getInt(1));
                } else {
                    keywordId = DBHelper.getNewId(conn, "KEYWORDS", "KEYWORDID");
                    PreparedStatement pStmt = conn.prepareStatement("INSERT INTO KEYWORDS (KEYWORDID, TERM) VALUES (?, ?)");
                    pStmt.setInt(1, keywordId.intValue());
                    pStmt.setString(2, term);
                    pStmt.executeUpdate();
                    DBHelper.close(pStmt);
                }
                DBHelper.close(rs);
                insert.setInt(1, id.intValue());
                insert.setInt(2, keywordId.intValue());
                insert.setInt(3, position++);
                insert.executeUpdate();
            }
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(find);
            DBHelper.close(insert);
        }
    }

    /**
     * @return the keywords (VKCKeyword) of the owner in table, in the order they were saved
     */
    public static final Set retrieveKeywords(Connection conn, String table, String column, Integer id) throws DBException {
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = conn.prepareStatement("SELECT k.TERM FROM " + table + " t JOIN KEYWORDS k ON k.KEYWORDID = t.KEYWORDID WHERE t."
                    + column + " = ? ORDER BY t.POSITION");
            pStmt.setInt(1, id.intValue());
            rs = pStmt.executeQuery();
            Set keywords = new LinkedHashSet();
            while (rs.next()) {
                keywords.add(new VKCKeyword(rs.getString(1)));
            }
            return keywords;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }
}
