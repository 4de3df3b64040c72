package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vkc.db.entities.VKCCategory;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Reads the categories of table CATEGORIES.
 */
public class VKCCategorySerializer {

    public static final VKCCategory retrieveCategory(Integer categoryId) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            return retrieveCategory(categoryId, conn);
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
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
                throw new IllegalArgumentException("There is no category " + categoryId);
            }
            VKCCategory category = new VKCCategory();
            category.setCategoryId(categoryId);
            category.setName(rs.getString(1));
            int parent = rs.getInt(2);
            category.setParentCategoryId(rs.wasNull() ? null : new Integer(parent));
            return category;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }
}
