/*
 * Implements the application database on plain JDBC. Each getConnection call opens a fresh
 * connection with auto-commit off, so every caller commits for itself. copyCategory runs one whole
 * category copy, including the recursion through sub-categories, on a single such connection. It
 * commits once at the end, and on any failure it rolls back, logs and throws DBException.
 */
package vkc.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCSubCategory;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;

/**
 * VKCDatabase on a plain JDBC driver, configured by the db.* entries of vkc.properties.
 */
public class GenericDBImpl implements VKCDatabase {

    private String url;
    private String user;
    private String password;

    /**
     * Loading the class named by db.driver lets DriverManager find the driver later; an unknown
     * class name makes construction fail with ClassNotFoundException. User and password fall back
     * to empty strings when unset.
     */
    private GenericDBImpl(Properties props) throws ClassNotFoundException {
        Class.forName(props.getProperty("db.driver"));
        url = props.getProperty("db.url");
        user = props.getProperty("db.user", "");
        password = props.getProperty("db.password", "");
    }

    public static VKCDatabase getInstance(Properties props) throws ClassNotFoundException {
        return new GenericDBImpl(props);
    }

    public Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(url, user, password);
        // Auto-commit is off so that work of many statements, such as a category copy, commits or
        // rolls back as one unit.
        conn.setAutoCommit(false);
        return conn;
    }

    public String getDbUrl() {
        return url;
    }

    public VKCCategory copyCategory(VKCCategory parent, Integer templateId, String name, boolean withSubCategories, VKCUser user)
            throws DBException {
        Connection conn = null;
        try {
            conn = getConnection();
            // Parent and user must be given, since only their ids go on. A null parent or user
            // fails inside the try, so it is rolled back, logged and thrown as DBException like
            // any other failure.
            VKCCategory copy = copyCategory(templateId, parent.getCategoryId(), name, withSubCategories, user.getUserId(), conn);
            conn.commit();
            return copy;
        } catch (Exception e) {
            // conn is still null here when opening the connection itself failed.
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(GenericDBImpl.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    /**
     * Copies one category, and its subtree depth-first when asked, without committing. Example: a
     * template T with sub-categories A and B, where A has A1, yields copies in the order T, A, A1,
     * B, each under its new parent.
     */
    private static VKCCategory copyCategory(Integer templateId, Integer parentId, String name, boolean withSubCategories,
            Integer userId, Connection conn) throws Exception {
        VKCCategory category = VKCCategorySerializer.retrieveCategory(templateId, conn);
        // The retrieved template object itself becomes the copy, so its sub-category list is saved
        // before clearing; the list then ends up holding the ids of the copies.
        List templateSubCategories = new ArrayList(category.getSubCategories());
        category.getSubCategories().clear();
        category.setCategoryId(DBHelper.getNewId(conn, "Categories", "categoryId"));
        category.setParentCategoryId(parentId);
        // Only the top copy is renamed; recursive calls pass null and keep the template names.
        if (name != null) {
            category.setName(name);
        }
        category.setCreatorId(userId);
        category.setCreated(new Date());
        category.setLastChangerId(null);
        category.setLastChanged(null);
        VKCCategorySerializer.importCategory(Collections.singletonList(category), conn);
        for (int i = 0; withSubCategories && i < templateSubCategories.size(); i++) {
            Integer subId = ((VKCSubCategory) templateSubCategories.get(i)).getSubCategoryId();
            // Recursive calls always pass true, so once sub-categories are wanted, every depth is
            // copied.
            VKCCategory sub = copyCategory(subId, category.getCategoryId(), null, true, userId, conn);
            category.getSubCategories().add(new VKCSubCategory(sub.getCategoryId()));
        }
        return category;
    }
}
