/*
 * Builds the ACL of one category from its ACLENTRIES rows, one entry per row, on the caller's
 * connection, which stays open. Any failure, SQL or otherwise, reaches the caller as a
 * DBException.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCAclType;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.security.VKCAcl;

/**
 * Reads the ACLs of the categories from table ACLENTRIES.
 */
public class VKCAclSerializer {

    public static final VKCAcl getAclByCategoryId(Integer categoryId, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = conn.prepareStatement("SELECT ACLTYPE, ACCESSORID, READRIGHT, CREATORID FROM ACLENTRIES WHERE CATEGORYID = ?");
            pStmt.setInt(1, categoryId.intValue());
            rs = pStmt.executeQuery();
            VKCAcl acl = new VKCAcl();
            while (rs.next()) {
                VKCAclEntry entry = new VKCAclEntry();
                entry.setAclType(new VKCAclType(rs.getString(1)));
                int accessor = rs.getInt(2);
                // getInt gives 0 for a SQL NULL, so wasNull is checked right after it to keep a
                // missing accessor as null rather than id 0; the creator id is read the same way.
                entry.setAccessorId(rs.wasNull() ? null : new Integer(accessor));
                // Any nonzero value grants read; insertAclEntries writes 1 or 0.
                entry.setReadRight(rs.getInt(3) != 0);
                int creator = rs.getInt(4);
                entry.setCreatorId(rs.wasNull() ? null : new Integer(creator));
                acl.getAclEntries().add(entry);
            }
            return acl;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }
}
