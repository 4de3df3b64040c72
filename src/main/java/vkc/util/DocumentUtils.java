package vkc.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vkc.db.entities.VKCDocument;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Document helpers.
 */
public class DocumentUtils {

    /**
     * A project is a category right below the projects root category; a document belongs to the
     * project its category is or lies under.
     *
     * @return the category id of the document's project, null when it is in none
     */
    public static final Integer getProjectId(VKCDocument doc) throws DBException {
        int rootId = VKCSysParameterSerializer.getProjectsRootCategoryId();
        if (rootId == 0 || doc.getCategoryId() == null) {
            return null;
        }
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT PARENTCATEGORYID FROM CATEGORIES WHERE CATEGORYID = ?");
            Integer categoryId = doc.getCategoryId();
            // stops after 1000 levels, so a cycle in the tree ends too
            for (int depth = 0; categoryId != null && depth < 1000; depth++) {
                pStmt.setInt(1, categoryId.intValue());
                rs = pStmt.executeQuery();
                Integer parentId = null;
                if (rs.next()) {
                    int id = rs.getInt(1);
                    parentId = rs.wasNull() ? null : new Integer(id);
                }
                DBHelper.close(rs);
                if (parentId != null && parentId.intValue() == rootId) {
                    return categoryId;
                }
                categoryId = parentId;
            }
            return null;
        } catch (Exception e) {
            VKCLogManager.errorLog(DocumentUtils.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
