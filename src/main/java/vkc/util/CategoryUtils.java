package vkc.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Category tree and read permission helpers. A user may read a category when an ACL entry of the
 * category grants read to everybody ("public"), to the user ("user") or to one of the user's groups
 * ("group"); users with admin privileges read every category.
 */
public class CategoryUtils {

    private static final String READABLE = "SELECT DISTINCT CATEGORYID FROM ACLENTRIES WHERE READRIGHT = 1 AND "
            + "(ACLTYPE = 'public' OR (ACLTYPE = 'user' AND ACCESSORID = ?) "
            + "OR (ACLTYPE = 'group' AND ACCESSORID IN (SELECT GROUPID FROM GROUPUSERS WHERE USERID = ?)))";

    /**
     * @return the ids (Integer) of the categories the user may read
     */
    public static final Set getReadableCategoryIds(VKCUser user) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            if (user.hasAdminPrivileges()) {
                pStmt = conn.prepareStatement("SELECT CATEGORYID FROM CATEGORIES");
            } else {
                pStmt = conn.prepareStatement(READABLE);
                pStmt.setInt(1, user.getUserId().intValue());
                pStmt.setInt(2, user.getUserId().intValue());
            }
            rs = pStmt.executeQuery();
            Set ids = new HashSet();
            while (rs.next()) {
                ids.add(new Integer(rs.getInt(1)));
            }
            return ids;
        } catch (Exception e) {
            VKCLogManager.errorLog(CategoryUtils.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the ids of the category and of all categories below it that the user may read
     */
    public static final Set getReadableCategoryIds(Integer categoryId, VKCUser user) throws DBException {
        Set ids = new HashSet(getAllSubCategoryIdsRecursiv(categoryId));
        ids.add(categoryId);
        ids.retainAll(getReadableCategoryIds(user));
        return ids;
    }

    /**
     * @return the ids (Integer) of all categories below the category, at any depth
     */
    public static final Collection getAllSubCategoryIdsRecursiv(Integer categoryId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT CATEGORYID FROM CATEGORIES WHERE PARENTCATEGORYID = ?");
            List ids = new ArrayList();
            ids.add(categoryId);
            // ids grows while it is walked: each category's children are appended behind it
            for (int i = 0; i < ids.size(); i++) {
                pStmt.setInt(1, ((Integer) ids.get(i)).intValue());
                rs = pStmt.executeQuery();
                while (rs.next()) {
                    Integer id = new Integer(rs.getInt(1));
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
                DBHelper.close(rs);
            }
            return ids.subList(1, ids.size());
        } catch (Exception e) {
            VKCLogManager.errorLog(CategoryUtils.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
