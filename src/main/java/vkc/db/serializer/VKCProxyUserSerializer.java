/*
 * Reads and replaces the list of proxies stored for one user in PROXYUSERS. Each method opens,
 * uses and closes its own connection. Failures are logged and rethrown as DBException. A save is a
 * full replacement: the user's rows are deleted and the given list is inserted in a single
 * transaction.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import vkc.db.entities.VKCProxyUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Reads and writes the users standing in for a user (table PROXYUSERS).
 */
public class VKCProxyUserSerializer {

    /**
     * @return the VKCProxyUser entries of the user, ordered by proxy id.
     */
    public static final List retrieveProxyUsers(Integer userId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            // Ordering by PROXYUSERID gives callers a stable list order between reads.
            pStmt = conn.prepareStatement("SELECT PROXYUSERID, DESCRIPTION, VALIDFROM, VALIDUNTIL FROM PROXYUSERS WHERE USERID = ? ORDER BY PROXYUSERID");
            pStmt.setInt(1, userId.intValue());
            rs = pStmt.executeQuery();
            List proxies = new ArrayList();
            while (rs.next()) {
                VKCProxyUser proxy = new VKCProxyUser();
                // Columns are read by position, so they must stay in the order of the SELECT
                // above.
                proxy.setProxyUserId(new Integer(rs.getInt(1)));
                proxy.setDescription(rs.getString(2));
                proxy.setValidFrom(rs.getTimestamp(3));
                proxy.setValidUntil(rs.getTimestamp(4));
                proxies.add(proxy);
            }
            return proxies;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCProxyUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Replaces the proxies of the user by the VKCProxyUser entries given.
     */
    public static final void saveProxyUsers(List proxyUsers, Integer userId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // Every existing row of the user goes first, so an empty list leaves the user with no
            // proxies at all.
            pStmt = conn.prepareStatement("DELETE FROM PROXYUSERS WHERE USERID = ?");
            pStmt.setInt(1, userId.intValue());
            pStmt.executeUpdate();
            DBHelper.close(pStmt);
            pStmt = conn.prepareStatement("INSERT INTO PROXYUSERS (USERID, PROXYUSERID, DESCRIPTION, VALIDFROM, VALIDUNTIL) VALUES (?, ?, ?, ?, ?)");
            // Rows are inserted in list order, and each proxy must carry a proxy user id, since
            // intValue is called on it.
            for (int i = 0; i < proxyUsers.size(); i++) {
                VKCProxyUser proxy = (VKCProxyUser) proxyUsers.get(i);
                pStmt.setInt(1, userId.intValue());
                pStmt.setInt(2, proxy.getProxyUserId().intValue());
                pStmt.setString(3, proxy.getDescription());
                pStmt.setTimestamp(4, proxy.getValidFrom());
                pStmt.setTimestamp(5, proxy.getValidUntil());
                pStmt.executeUpdate();
            }
            // The delete and all inserts commit together; if any insert fails, the rollback
            // restores the user's earlier proxies.
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCProxyUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
