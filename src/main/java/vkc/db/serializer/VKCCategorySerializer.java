/*
 * Loads categories from CATEGORIES with their ACL, dynamic attributes, subcategory ids and full
 * documents, resolves a category's names up to the root, and writes imported categories with their
 * ACL entries and category search queries. Methods that take a Connection run in the caller's
 * transaction and leave commit and closing to it; the others open one from WebShare.database and
 * close it themselves. retrieveCategory fills a category through readMembers, which calls the ACL
 * and document serializers on that same connection. Failures reach callers as DBException, except
 * in insertAclEntries, which throws them unwrapped.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCSubCategory;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.VKCCategoryAbsPath;
import vkc.util.treeview.TreeViewManager;
import vkc.view.WebShare;

/**
 * Reads and writes the categories of table CATEGORIES and their search queries.
 */
public class VKCCategorySerializer {

    public static final VKCCategory retrieveCategory(Integer categoryId) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            return retrieveCategory(categoryId, conn);
        } catch (DBException e) {
            // The inner overload has already logged and wrapped this, so it is passed on as is
            // rather than wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Covers failures before the inner call, such as getting the connection.
            throw new DBException(e);
        } finally {
            // Only this overload owns the connection; the two-argument one leaves it open.
            DBHelper.close(conn);
        }
    }

    /**
     * @throws DBException also when there is no category of that id
     */
    public static final VKCCategory retrieveCategory(Integer categoryId, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = conn.prepareStatement("SELECT NAME, PARENTCATEGORYID FROM CATEGORIES WHERE CATEGORYID = ?");
            pStmt.setInt(1, categoryId.intValue());
            rs = pStmt.executeQuery();
            if (!rs.next()) {
                // This exception is caught just below, logged and rethrown wrapped in a
                // DBException.
                throw new IllegalArgumentException("There is no category " + categoryId);
            }
            VKCCategory category = new VKCCategory();
            category.setCategoryId(categoryId);
            category.setName(rs.getString(1));
            int parent = rs.getInt(2);
            // A root category has a NULL parent; wasNull keeps it null instead of the 0 that
            // getInt returns.
            category.setParentCategoryId(rs.wasNull() ? null : new Integer(parent));
            // Members are read only once the row is known to exist, on the same connection.
            readMembers(category, conn);
            return category;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            // Only the statement and result set are closed; the connection stays with the caller.
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * Reads the rest of the category: creation and changes, attributes, ACL, the subcategories and
     * the documents.
     */
    private static void readMembers(VKCCategory category, Connection conn) throws Exception {
        Integer categoryId = category.getCategoryId();
        // The category row is read a second time for the remaining columns, since readMembers
        // receives only the category.
        PreparedStatement pStmt = conn.prepareStatement("SELECT CREATORID, CREATED, LASTACCESSORID, LASTACCESSED, LASTCHANGERID, "
                + "LASTCHANGED, DYNAATTRSID FROM CATEGORIES WHERE CATEGORYID = ?");
        ResultSet rs = null;
        try {
            pStmt.setInt(1, categoryId.intValue());
            rs = pStmt.executeQuery();
            rs.next();
            // getObject keeps SQL NULL as null for these optional user ids, where getInt would
            // give 0.
            category.setCreatorId((Integer) rs.getObject(1));
            category.setCreated(rs.getTimestamp(2));
            category.setLastAccessorId((Integer) rs.getObject(3));
            category.setLastAccessed(rs.getTimestamp(4));
            category.setLastChangerId((Integer) rs.getObject(5));
            category.setLastChanged(rs.getTimestamp(6));
            // The DYNAATTRSID value is passed to VKCDocumentSerializer.retrieveDynaAttributes, and
            // the attributes it returns are appended.
            category.getDynaAttributes().addAll(VKCDocumentSerializer.retrieveDynaAttributes((Integer) rs.getObject(7), conn));
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
        category.setAcl(VKCAclSerializer.getAclByCategoryId(categoryId, conn));
        // Subcategories come ordered by name and are only wrapped by id, without their own
        // members; the documents below are loaded in full, ordered by id.
        List ids = readIds("SELECT CATEGORYID FROM CATEGORIES WHERE PARENTCATEGORYID = ? ORDER BY NAME", categoryId, conn);
        for (int i = 0; i < ids.size(); i++) {
            category.getSubCategories().add(new VKCSubCategory((Integer) ids.get(i)));
        }
        ids = readIds("SELECT DOCUMENTID FROM DOCUMENTS WHERE CATEGORYID = ? ORDER BY DOCUMENTID", categoryId, conn);
        for (int i = 0; i < ids.size(); i++) {
            category.getDocuments().add(VKCDocumentSerializer.retrieveDocument((Integer) ids.get(i), conn));
        }
    }

    /**
     * @return the first column (Integer) of the rows sql selects for that id
     */
    private static List readIds(String sql, Integer id, Connection conn) throws Exception {
        // The statement is prepared before the try, so a failed prepare leaves nothing to close.
        PreparedStatement pStmt = conn.prepareStatement(sql);
        ResultSet rs = null;
        try {
            pStmt.setInt(1, id.intValue());
            rs = pStmt.executeQuery();
            List ids = new ArrayList();
            while (rs.next()) {
                // Only the first column is read, as an int, so a NULL would come out as 0.
                ids.add(new Integer(rs.getInt(1)));
            }
            return ids;
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * @return the names from the root down to the category, null when one of them is missing
     */
    public static final VKCCategoryAbsPath getCategoryAbsPath(Integer categoryId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT NAME, PARENTCATEGORYID FROM CATEGORIES WHERE CATEGORYID = ?");
            LinkedList names = new LinkedList();
            // Walks up the parent links one row at a time, reusing one prepared statement; the
            // 1000 bound ends the loop if the links form a cycle. Example: 7 named C with parent
            // 3, 3 named B with parent 1, and 1 named A with no parent give A, B, C.
            for (Integer id = categoryId; id != null && names.size() < 1000;) {
                pStmt.setInt(1, id.intValue());
                ResultSet rs = pStmt.executeQuery();
                // A missing category anywhere on the way makes the whole path null.
                if (!rs.next()) {
                    return null;
                }
                // addFirst puts each parent ahead of its child, so the list runs from the root
                // down.
                names.addFirst(rs.getString(1));
                // A NULL parent ends the loop at the root.
                id = (Integer) rs.getObject(2);
                DBHelper.close(rs);
            }
            return new VKCCategoryAbsPath(names);
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Writes the imported categories (parents before their subcategories) with their attributes
     * and ACL entries in the caller's transaction; they are active at once.
     */
    public static final void importCategory(List categories, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        try {
            pStmt = conn.prepareStatement("INSERT INTO CATEGORIES (CATEGORYID, NAME, CREATORID, FLAG, PARENTCATEGORYID, CREATED, "
                    + "LASTACCESSORID, LASTACCESSED, LASTCHANGERID, LASTCHANGED, DYNAATTRSID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < categories.size(); i++) {
                VKCCategory category = (VKCCategory) categories.get(i);
                // Every imported category is stored with FLAG_ACTIVE, whatever flag it carried;
                // its dynamic attributes are inserted first, and the value insertDynaAttributes
                // returns goes into DYNAATTRSID.
                Object[] values = { category.getCategoryId(), category.getName(), category.getCreatorId(), new Integer(VKCCategory.FLAG_ACTIVE),
                        category.getParentCategoryId(), timestamp(category.getCreated()), category.getLastAccessorId(),
                        timestamp(category.getLastAccessed()), category.getLastChangerId(), timestamp(category.getLastChanged()),
                        VKCDocumentSerializer.insertDynaAttributes(category.getDynaAttributes(), conn) };
                for (int j = 0; j < values.length; j++) {
                    // The array order matches the column list of the INSERT, parameter j+1 taking
                    // values[j].
                    pStmt.setObject(j + 1, values[j]);
                }
                pStmt.executeUpdate();
                // ACL rows are written right after their own category's row.
                insertAclEntries(category, conn);
            }
            // The tree view is asked to update once, after all rows are written; an exception
            // earlier skips the request, and nothing is committed here.
            TreeViewManager.getInstance().requestUpdate();
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
        }
    }

    /**
     * Writes the ACL entries of the category in the caller's transaction.
     */
    public static final void insertAclEntries(VKCCategory category, Connection conn) throws Exception {
        // Prepared once and reused for each entry; an empty ACL writes no rows.
        PreparedStatement aclStmt = conn.prepareStatement("INSERT INTO ACLENTRIES (CATEGORYID, ACLTYPE, ACCESSORID, READRIGHT, CREATORID) VALUES (?, ?, ?, ?, ?)");
        try {
            for (Iterator it = category.getAcl().getAclEntries().iterator(); it.hasNext();) {
                VKCAclEntry entry = (VKCAclEntry) it.next();
                aclStmt.setInt(1, category.getCategoryId().intValue());
                aclStmt.setString(2, entry.getAclType().getName());
                aclStmt.setObject(3, entry.getAccessorId());
                // Stored as 1 or 0, which getAclByCategoryId reads back as nonzero meaning true.
                aclStmt.setInt(4, entry.getReadRight() ? 1 : 0);
                // setObject is used for the accessor and creator ids, which the reader treats as
                // possibly NULL.
                aclStmt.setObject(5, entry.getCreatorId());
                aclStmt.executeUpdate();
            }
        } finally {
            DBHelper.close(aclStmt);
        }
    }

    /**
     * Converts for the JDBC binding; a null date passes through as null.
     */
    private static Timestamp timestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Stores the query as the search query of the category, one element a row, in the caller's
     * transaction.
     */
    public static final void saveSearchQuery(VKCSearchQuery query, Integer categoryId, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        try {
            pStmt = conn.prepareStatement("INSERT INTO CATEGORYSEARCHQUERIES (CSQID, CATEGORYID, QUERYFIELD) VALUES (?, ?, ?)");
            // One row per query element, in the order the element map hands out its values.
            for (Iterator it = query.getQueryElements().values().iterator(); it.hasNext();) {
                // A fresh CSQID is fetched for each row; since each row is inserted before the
                // next lookup and DBHelper remembers ids already issued on this connection, the
                // ids grow, so ORDER BY CSQID in retrieveSearchQuery reads the elements back in
                // writing order.
                pStmt.setInt(1, DBHelper.getNewId(conn, "CATEGORYSEARCHQUERIES", "CSQID").intValue());
                pStmt.setInt(2, categoryId.intValue());
                // Each element value must be a String; otherwise the cast fails and the failure
                // becomes a DBException.
                pStmt.setString(3, (String) it.next());
                pStmt.executeUpdate();
            }
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
        }
    }

    /**
     * @return the search query of the category, null when it has none
     */
    public static final VKCSearchQuery retrieveSearchQuery(Integer categoryId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT QUERYFIELD FROM CATEGORYSEARCHQUERIES WHERE CATEGORYID = ? ORDER BY CSQID");
            pStmt.setInt(1, categoryId.intValue());
            rs = pStmt.executeQuery();
            StringBuffer elements = new StringBuffer();
            while (rs.next()) {
                // Each row is followed by a newline, so rows a and b give a, newline, b, newline,
                // and setQuery receives that as one string.
                elements.append(rs.getString(1)).append('\n');
            }
            // No rows means the category has no query, reported as null rather than as an empty
            // query.
            if (elements.length() == 0) {
                return null;
            }
            VKCSearchQuery query = new VKCSearchQuery();
            query.setQuery(elements.toString());
            return query;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
