package vkc.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.view.WebShare;

/**
 * Decides the rights of users on ACLs.
 */
public class PermissionManager {

    /**
     * Users with admin privileges have every right. Otherwise the right must be granted by an
     * entry to everybody ("public"), to the user ("user", "owner") or to a group of the user.
     *
     * @param right 'r' for reading
     */
    public static final boolean hasPermission(VKCAcl acl, VKCUser user, char right) throws DBException {
        if (user.hasAdminPrivileges()) {
            return true;
        }
        for (Iterator it = acl.getAclEntries().iterator(); it.hasNext();) {
            VKCAclEntry entry = (VKCAclEntry) it.next();
            if (right != 'r' || !entry.getReadRight()) {
                continue;
            }
            String type = entry.getAclType().getName();
            if (type.equals("public")
                    || ((type.equals("user") || type.equals("owner")) && user.getUserId().equals(entry.getAccessorId()))
                    || (type.equals("group") && isMember(user.getUserId(), entry.getAccessorId()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMember(Integer userId, Integer groupId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT 1 FROM GROUPUSERS WHERE GROUPID = ? AND USERID = ?");
            pStmt.setInt(1, groupId.intValue());
            pStmt.setInt(2, userId.intValue());
            rs = pStmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
