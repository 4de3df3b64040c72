/*
 * Reads and replaces the categories and documents a user is registered for. Both kinds share two
 * private helpers. select runs a four-column query for one user and returns plain Object rows.
 * replace deletes the user's rows of a table and inserts three values per row after USERID in one
 * transaction. The public methods only map between those rows and RegisteredCategory or
 * RegisteredDocument beans, keyed by category or document id.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;
import vkc.view.bean.RegisteredCategory;
import vkc.view.bean.RegisteredDocument;

/**
 * Reads and writes the categories (USERREGISTEREDCATEGORIES) and documents
 * (USERREGISTEREDDOCUMENTS) users are registered for.
 */
public class VKCUserRegistrationSerializer {

    /**
     * @return the user's registered categories (RegisteredCategory) by category id
     */
    public static final HashMap retrieveRegisteredCategories(Integer userId) throws DBException {
        HashMap categories = new HashMap();
        // The LEFT JOIN keeps a registration even when its category row is gone; the name then
        // reads as null.
        Object[][] rows = select("SELECT r.CATEGORYID, c.NAME, r.SUBJECTFORNOTIFICATION, r.INCLSUBDIRS FROM USERREGISTEREDCATEGORIES r "
                + "LEFT JOIN CATEGORIES c ON c.CATEGORYID = r.CATEGORYID WHERE r.USERID = ?", userId);
        for (int i = 0; i < rows.length; i++) {
            RegisteredCategory category = new RegisteredCategory();
            category.setCategoryId((Integer) rows[i][0]);
            category.setName((String) rows[i][1]);
            category.setSubjectForNotification((String) rows[i][2]);
            // INCLSUBDIRS 1 means true; any other value, including a NULL that select reads as 0,
            // gives false.
            category.setIncludeSubDirs(Boolean.valueOf(((Integer) rows[i][3]).intValue() == 1));
            // Keyed by category id, so if two rows share an id the later row wins.
            categories.put(category.getCategoryId(), category);
        }
        return categories;
    }

    /**
     * @return the user's registered documents (RegisteredDocument) by document id
     */
    public static final HashMap retrieveRegisteredDocuments(Integer userId) throws DBException {
        HashMap documents = new HashMap();
        // Same shape as the category query: id, name from a LEFT JOIN, subject, then an integer
        // column in fourth place.
        Object[][] rows = select("SELECT r.DOCUMENTID, d.NAME, r.SUBJECTFORNOTIFICATION, r.THRESHOLD FROM USERREGISTEREDDOCUMENTS r "
                + "LEFT JOIN DOCUMENTS d ON d.DOCUMENTID = r.DOCUMENTID WHERE r.USERID = ?", userId);
        for (int i = 0; i < rows.length; i++) {
            RegisteredDocument document = new RegisteredDocument();
            document.setDocumentId((Integer) rows[i][0]);
            document.setName((String) rows[i][1]);
            document.setSubjectForNotification((String) rows[i][2]);
            // A NULL THRESHOLD arrives as 0, because select reads the fourth column with getInt.
            document.setThreshold((Integer) rows[i][3]);
            documents.put(document.getDocumentId(), document);
        }
        return documents;
    }

    /**
     * Replaces the user's registered categories by the given ones (RegisteredCategory).
     */
    public static final void saveRegisteredCategories(Integer userId, Collection categories) throws DBException {
        // The array is sized from the collection; each row holds its three values in the order of
        // the column list passed to replace.
        Object[][] rows = new Object[categories.size()][];
        int i = 0;
        for (Iterator it = categories.iterator(); it.hasNext(); i++) {
            RegisteredCategory category = (RegisteredCategory) it.next();
            rows[i] = new Object[] {category.getCategoryId(), category.getSubjectForNotification(),
                    new Integer(category.getIncludeSubDirs() ? 1 : 0)};
        }
        // The column list must name exactly three columns, in the order of the row values, because
        // replace binds three values per row.
        replace(userId, "USERREGISTEREDCATEGORIES", "CATEGORYID, SUBJECTFORNOTIFICATION, INCLSUBDIRS", rows);
    }

    /**
     * Replaces the user's registered documents by the given ones (RegisteredDocument).
     */
    public static final void saveRegisteredDocuments(Integer userId, Collection documents) throws DBException {
        Object[][] rows = new Object[documents.size()][];
        int i = 0;
        for (Iterator it = documents.iterator(); it.hasNext(); i++) {
            RegisteredDocument document = (RegisteredDocument) it.next();
            // A null threshold is kept as null here and written as SQL NULL by setObject in
            // replace.
            rows[i] = new Object[] {document.getDocumentId(), document.getSubjectForNotification(), document.getThreshold()};
        }
        replace(userId, "USERREGISTEREDDOCUMENTS", "DOCUMENTID, SUBJECTFORNOTIFICATION, THRESHOLD", rows);
    }

    /**
     * Runs a query with exactly one placeholder, the user id, and returns each result row as
     * Integer, String, String, Integer, taken from columns 1 to 4. getInt turns a NULL in column 1
     * or 4 into 0.
     */
    private static Object[][] select(String sql, Integer userId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement(sql);
            pStmt.setInt(1, userId.intValue());
            rs = pStmt.executeQuery();
            List rows = new ArrayList();
            while (rs.next()) {
                rows.add(new Object[] {new Integer(rs.getInt(1)), rs.getString(2), rs.getString(3), new Integer(rs.getInt(4))});
            }
            // toArray with a zero-length typed array returns a new Object[][] of the right size;
            // no rows gives an empty array.
            return (Object[][]) rows.toArray(new Object[0][]);
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCUserRegistrationSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Deletes the user's rows of table and inserts the given ones (values of the columns) in one
     * transaction.
     */
    private static void replace(Integer userId, String table, String columns, Object[][] rows) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // The user's old rows are deleted first, so an empty rows array just clears the
            // registrations.
            DBHelper.deleteEntry(conn, table, "USERID", userId);
            // Four placeholders: USERID plus the three columns named in columns.
            pStmt = conn.prepareStatement("INSERT INTO " + table + " (USERID, " + columns + ") VALUES (?, ?, ?, ?)");
            for (int i = 0; i < rows.length; i++) {
                pStmt.setInt(1, userId.intValue());
                for (int j = 0; j < 3; j++) {
                    // setObject leaves the SQL type to the driver and writes null values as NULL.
                    pStmt.setObject(j + 2, rows[i][j]);
                }
                pStmt.executeUpdate();
            }
            // Delete and inserts commit together; on failure the rollback keeps the earlier
            // registrations.
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCUserRegistrationSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
