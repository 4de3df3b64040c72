/*
 * Maps user groups and their memberships between JDBC rows and VKCGroup objects. Every read of
 * USERGROUPS goes through readGroups, which turns each row of a given query into a VKCGroup.
 * retrieveGroup adds the member ids from GROUPUSERS, and the lookup by name resolves the id first
 * and then reads by id. Public methods without a Connection parameter open one from
 * WebShare.database, commit their writes, roll back on failure and close it, while
 * retrieveUserGroups, insertGroupUser and importGroup run in the caller's transaction. Flags are
 * stored as 1 or 0 and read back as true for any non-zero value.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import vkc.db.entities.VKCGroup;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;
import vkc.view.bean.GroupInfo;

/**
 * Reads and writes the groups of table USERGROUPS and their members (GROUPUSERS).
 */
public class VKCGroupSerializer {

    /**
     * @return the group of that id with the ids of its members, null when there is none.
     */
    public static final VKCGroup retrieveGroup(Integer groupId) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            // readGroups binds groupId as the one parameter; GROUPID selects at most one row, so
            // the first element is the group.
            List groups = readGroups(conn, "SELECT * FROM USERGROUPS WHERE GROUPID = ?", groupId);
            if (groups.isEmpty()) return null;
            VKCGroup group = (VKCGroup) groups.get(0);
            List userIds = new ArrayList();
            // Prepared outside the inner try, so the inner finally closes only what exists, while
            // the outer finally still closes the connection.
            PreparedStatement pStmt = conn.prepareStatement("SELECT USERID FROM GROUPUSERS WHERE GROUPID = ? ORDER BY USERID");
            ResultSet rs = null;
            try {
                pStmt.setInt(1, groupId.intValue());
                rs = pStmt.executeQuery();
                while (rs.next()) {
                    userIds.add(new Integer(rs.getInt(1)));
                }
            } finally {
                DBHelper.close(rs);
                DBHelper.close(pStmt);
            }
            // Member ids are set ascending by USERID; a group without members gets an empty list,
            // not null.
            group.setGroupUserIds(userIds);
            return group;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    /**
     * @return every group, ordered by name.
     */
    public static final List retrieveGroups() throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            // A null id tells readGroups that this SQL has no placeholder to bind.
            return readGroups(conn, "SELECT * FROM USERGROUPS ORDER BY NAME", null);
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    public static final boolean isGroupExistent(String name) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            // Only whether a row exists matters, so SELECT 1 reads no columns; the name must match
            // as the database compares strings.
            pStmt = conn.prepareStatement("SELECT 1 FROM USERGROUPS WHERE NAME = ?");
            pStmt.setString(1, name);
            rs = pStmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the groups the user is a member of, ordered by name.
     */
    public static final List retrieveUserGroups(Integer userId, Connection conn) throws Exception {
        // The join keeps only groups that have a GROUPUSERS row for the user, so a user in no
        // group gets an empty list. Exceptions reach the caller unwrapped and unlogged, and the
        // connection stays open.
        return readGroups(conn, "SELECT g.* FROM USERGROUPS g JOIN GROUPUSERS gu ON gu.GROUPID = g.GROUPID WHERE gu.USERID = ? ORDER BY g.NAME", userId);
    }

    private static List readGroups(Connection conn, String sql, Integer id) throws Exception {
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = conn.prepareStatement(sql);
            // A null id means the SQL has no placeholder; a non-null id is bound to the first one.
            if (id != null) pStmt.setInt(1, id.intValue());
            rs = pStmt.executeQuery();
            List groups = new ArrayList();
            while (rs.next()) {
                VKCGroup group = new VKCGroup();
                group.setGroupId(new Integer(rs.getInt("GROUPID")));
                group.setName(rs.getString("NAME"));
                group.setDescription(rs.getString("DESCRIPTION"));
                // Flags read true for any non-zero value; a NULL flag reads as 0 from getInt and
                // so gives false.
                group.setAccountValid(rs.getInt("ACCOUNTVALID") != 0);
                group.setAdminPrivileges(rs.getInt("ADMINPRIVILEGES") != 0);
                group.setValidFrom(rs.getTimestamp("VALIDFROM"));
                group.setValidUntil(rs.getTimestamp("VALIDUNTIL"));
                // getObject keeps SQL NULL as null, where getInt would give 0.
                group.setCreatorId((Integer) rs.getObject("CREATORID"));
                group.setLastChangerId((Integer) rs.getObject("LASTCHANGERID"));
                group.setLastChanged(rs.getTimestamp("LASTCHANGED"));
                group.setCreated(rs.getTimestamp("CREATED"));
                groups.add(group);
            }
            return groups;
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * Stores name, description, validity, privilege and last change of the group.
     */
    public static final void saveGroup(VKCGroup group) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // CREATORID and CREATED are not in the SET list, so they keep their stored values.
            pStmt = conn.prepareStatement("UPDATE USERGROUPS SET NAME = ?, DESCRIPTION = ?, ACCOUNTVALID = ?, ADMINPRIVILEGES = ?, "
                    + "VALIDFROM = ?, VALIDUNTIL = ?, LASTCHANGERID = ?, LASTCHANGED = ? WHERE GROUPID = ?");
            pStmt.setString(1, group.getName());
            pStmt.setString(2, group.getDescription());
            // Booleans are stored as 1 and 0, which readGroups reads back as true and false.
            pStmt.setInt(3, group.getAccountValid() ? 1 : 0);
            pStmt.setInt(4, group.hasAdminPrivileges() ? 1 : 0);
            pStmt.setTimestamp(5, group.getValidFrom());
            pStmt.setTimestamp(6, group.getValidUntil());
            // setObject lets a null last changer be written as NULL.
            pStmt.setObject(7, group.getLastChangerId());
            pStmt.setTimestamp(8, group.getLastChanged());
            pStmt.setInt(9, group.getGroupId().intValue());
            // An unknown GROUPID updates no row and raises nothing.
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Makes the users members of the group, the memberships created by creatorId.
     */
    public static final void saveGroupUsers(Integer groupId, Integer[] userIds, Integer creatorId) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            // Each user gets a one-element group array so that insertGroupUser can be reused. All
            // inserts share this connection and one commit, so a failure on any user rolls back
            // all of them; an empty array commits nothing.
            for (int i = 0; i < userIds.length; i++) {
                insertGroupUser(new Integer[] { groupId }, userIds[i], creatorId, conn);
            }
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    /**
     * Runs in the caller's transaction and neither commits nor closes. It inserts one GROUPUSERS
     * row per group id for the single user, each stamped with its own current time, and creatorId
     * may be null through setObject.
     */
    static void insertGroupUser(Integer[] groupIds, Integer userId, Integer creatorId, Connection conn) throws Exception {
        PreparedStatement pStmt = conn.prepareStatement("INSERT INTO GROUPUSERS (GROUPID, USERID, CREATORID, CREATED) VALUES (?, ?, ?, ?)");
        try {
            for (int i = 0; i < groupIds.length; i++) {
                pStmt.setInt(1, groupIds[i].intValue());
                pStmt.setInt(2, userId.intValue());
                pStmt.setObject(3, creatorId);
                pStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                pStmt.executeUpdate();
            }
        } finally {
            DBHelper.close(pStmt);
        }
    }

    /**
     * Ends the memberships of the users in the group.
     */
    public static final void deleteGroupUsers(Integer groupId, Integer[] userIds) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // One statement serves every user. A user not in the group deletes no row and raises
            // nothing, and all the deletes commit together.
            pStmt = conn.prepareStatement("DELETE FROM GROUPUSERS WHERE GROUPID = ? AND USERID = ?");
            for (int i = 0; i < userIds.length; i++) {
                pStmt.setInt(1, groupId.intValue());
                pStmt.setInt(2, userIds[i].intValue());
                pStmt.executeUpdate();
            }
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * The groups the old owner created now belong to the new owner, changed by changerId.
     */
    public static final void changeGroupsOwner(Integer oldOwnerId, Integer newOwnerId, Integer changerId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // One update moves every group whose CREATORID is the old owner, and all of them get
            // the same LASTCHANGED time. All three ids must be non-null, since intValue is called
            // on each.
            pStmt = conn.prepareStatement("UPDATE USERGROUPS SET CREATORID = ?, LASTCHANGERID = ?, LASTCHANGED = ? WHERE CREATORID = ?");
            pStmt.setInt(1, newOwnerId.intValue());
            pStmt.setInt(2, changerId.intValue());
            pStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            pStmt.setInt(4, oldOwnerId.intValue());
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the GroupInfo of every group, ordered by name.
     */
    public static final List retrieveGroupInfos() throws DBException {
        // Reuses retrieveGroups, so its errors arrive as its DBException, already logged, and the
        // name order carries over; only the name goes into each GroupInfo.
        List groups = retrieveGroups();
        List infos = new ArrayList();
        for (int i = 0; i < groups.size(); i++) {
            infos.add(new GroupInfo(((VKCGroup) groups.get(i)).getName()));
        }
        return infos;
    }

    /**
     * Writes the imported groups in the caller's transaction: those whose id is not taken yet are
     * inserted, groups already stored are left as they are. Memberships come with the users.
     */
    public static final void importGroup(List groups, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        try {
            pStmt = conn.prepareStatement("INSERT INTO USERGROUPS (GROUPID, NAME, DESCRIPTION, ACCOUNTVALID, ADMINPRIVILEGES, VALIDFROM, "
                    + "VALIDUNTIL, CREATORID, CREATED, LASTCHANGERID, LASTCHANGED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < groups.size(); i++) {
                VKCGroup group = (VKCGroup) groups.get(i);
                // The existence check runs on the caller's connection, so it also sees groups
                // inserted earlier in the same import; for example, two entries with GROUPID 5
                // insert only the first.
                if (!readGroups(conn, "SELECT * FROM USERGROUPS WHERE GROUPID = ?", group.getGroupId()).isEmpty()) {
                    continue;
                }
                // The order of values matches the INSERT column list. Flags become 1 or 0 as in
                // saveGroup, and null dates or ids are written as NULL through setObject.
                Object[] values = { group.getGroupId(), group.getName(), group.getDescription(), new Integer(group.getAccountValid() ? 1 : 0),
                        new Integer(group.hasAdminPrivileges() ? 1 : 0), group.getValidFrom(), group.getValidUntil(), group.getCreatorId(),
                        group.getCreated(), group.getLastChangerId(), group.getLastChanged() };
                for (int j = 0; j < values.length; j++) {
                    pStmt.setObject(j + 1, values[j]);
                }
                pStmt.executeUpdate();
            }
        } catch (Exception e) {
            // Nothing is rolled back here; the caller owns the transaction.
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
        }
    }

    /**
     * @return the group of that name with the ids of its members, null when there is none.
     */
    public static final VKCGroup retrieveGroup(String name) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            PreparedStatement pStmt = conn.prepareStatement("SELECT GROUPID FROM USERGROUPS WHERE NAME = ?");
            ResultSet rs = null;
            try {
                pStmt.setString(1, name);
                rs = pStmt.executeQuery();
                // No group of that name gives null.
                if (!rs.next()) return null;
                // retrieveGroup(Integer) opens a connection of its own, while this one stays open
                // until the finally.
                return retrieveGroup(new Integer(rs.getInt(1)));
            } finally {
                DBHelper.close(rs);
                DBHelper.close(pStmt);
            }
        } catch (DBException e) {
            // This comes from retrieveGroup(Integer), which has already logged it.
            throw e;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCGroupSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }
}
