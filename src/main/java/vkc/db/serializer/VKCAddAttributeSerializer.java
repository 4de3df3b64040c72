package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import vkc.db.entities.VKCAddAttribute;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Reads the additional document attributes; the values of a document are the rows of table
 * DOCUMENTADDATTRIBUTES.
 */
public class VKCAddAttributeSerializer {

    /**
     * @return every additional attribute documents carry, as VKCAddAttributes without value, by id
     */
    public static final List getAllAddDocAttributes() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT DISTINCT ATTRID FROM DOCUMENTADDATTRIBUTES ORDER BY ATTRID");
            rs = pStmt.executeQuery();
            List attributes = new ArrayList();
            while (rs.next()) {
                attributes.add(new VKCAddAttribute(new Integer(rs.getInt(1)), null));
            }
            return attributes;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCAddAttributeSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
