/*
 * Maps users between table USERS and VKCUser or UserInfo objects. A full read runs SELECT_USER,
 * then readUser, readProfile and readMessenger. The last two issue further queries for groups,
 * attributes and keywords on the same connection as the open result set. saveUser writes the
 * profile, the groups and attributes when they are loaded, then the messaging settings and
 * keywords, and commits once. importUser instead merges many users by USERID inside the caller's
 * transaction. Methods that take a Connection never commit or close it; the others open, commit
 * and close their own.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vkc.db.entities.VKCDynUserAttribute;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCLanguage;
import vkc.db.entities.VKCTemplate;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.StringUtils;
import vkc.view.WebShare;
import vkc.view.bean.UserInfo;

/**
 * Reads and writes the users of table USERS.
 */
public class VKCUserSerializer {

    /**
     * The inner joins mean that a user whose LANGUAGEID or TEMPLATEID has no matching row is not
     * found at all, so the retrieve methods return null for that user. The trailing space lets
     * each caller append its WHERE clause directly.
     */
    private static final String SELECT_USER = "SELECT u.*, l.SHORTNAME, l.NAME_KEY, t.NAME AS TEMPLATENAME FROM USERS u "
            + "JOIN LANGUAGES l ON l.LANGUAGEID = u.LANGUAGEID JOIN TEMPLATES t ON t.TEMPLATEID = u.TEMPLATEID ";

    /**
     * @return the user of that name, null when there is none.
     */
    public static final VKCUser retrieveUser(String username) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement(SELECT_USER + "WHERE u.USERNAME = ?");
            pStmt.setString(1, username);
            rs = pStmt.executeQuery();
            // Only the first matching row is read; null when the name is unknown.
            return rs.next() ? readUser(rs) : null;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Builds a VKCUser from the current row of a SELECT_USER result. The language and template
     * come from the joined columns, so no extra query is needed for them. readProfile and
     * readMessenger must run after setUserId, because their extra queries select by that id.
     */
    private static VKCUser readUser(ResultSet rs) throws Exception {
        VKCUser user = new VKCUser();
        user.setUserId(new Integer(rs.getInt("USERID")));
        user.setUser(rs.getString("USERNAME"));
        user.setPassword(rs.getString("PASSWORD"));
        user.setFirstname(rs.getString("FIRSTNAME"));
        user.setLastname(rs.getString("LASTNAME"));
        user.setEmail(rs.getString("EMAIL"));
        // SHORTNAME and NAME_KEY come from the joined LANGUAGES row, not from USERS.
        user.setLanguage(new VKCLanguage(new Integer(rs.getInt("LANGUAGEID")), rs.getString("SHORTNAME"), rs.getString("NAME_KEY")));
        user.setTemplate(new VKCTemplate(rs.getString("TEMPLATENAME")));
        user.setValidFrom(rs.getTimestamp("VALIDFROM"));
        user.setValidUntil(rs.getTimestamp("VALIDUNTIL"));
        // Flags are stored as integers; any nonzero value reads as true.
        user.setAccountValid(rs.getInt("ACCOUNTVALID") != 0);
        user.setPwdMismatchCount(new Integer(rs.getInt("PWDMISMATCHCOUNT")));
        user.setAdminPrivileges(rs.getInt("ADMINPRIVILEGES") != 0);
        user.setEnableHtmlNotification(rs.getInt("ENABLEHTMLNOTIFICATION") != 0);
        readProfile(rs, user);
        readMessenger(rs, user);
        return user;
    }

    /**
     * Sets one column of one user and commits at once, outside any other save.
     */
    public static final void setUserPwdMismatchCount(Integer userId, Integer count) throws DBException {
        update("UPDATE USERS SET PWDMISMATCHCOUNT = ? WHERE USERID = ?", count, userId);
    }

    public static final void setUserValidFrom(Integer userId, Timestamp validFrom) throws DBException {
        update("UPDATE USERS SET VALIDFROM = ? WHERE USERID = ?", validFrom, userId);
    }

    /**
     * Shared single-column update: the SQL must have the new value as its first placeholder and
     * USERID as its second. setObject turns a null value into SQL NULL. An unknown user id updates
     * no row and still commits.
     */
    private static void update(String sql, Object value, Integer userId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement(sql);
            pStmt.setObject(1, value);
            pStmt.setInt(2, userId.intValue());
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the user of that id, null when there is none.
     */
    public static final VKCUser retrieveUser(Integer userId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement(SELECT_USER + "WHERE u.USERID = ?");
            pStmt.setInt(1, userId.intValue());
            rs = pStmt.executeQuery();
            // Same read as by name; rs stays open while readUser runs its extra queries on the
            // same connection.
            return rs.next() ? readUser(rs) : null;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return name, full name and creator of the user of that id, null when there is none.
     */
    public static final UserInfo retrieveUserInfo(Integer userId) throws DBException {
        // Goes through the full read, so groups, attributes and keywords are loaded even though
        // only four fields end in the UserInfo.
        VKCUser user = retrieveUser(userId);
        return user == null ? null : toUserInfo(user);
    }

    /**
     * @return the UserInfo of every user, ordered by last and first name.
     */
    public static final List retrieveUserInfos() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            // A light query without joins or extra reads: only the fields UserInfo needs. Users
            // are included even when they have no language or template row.
            pStmt = conn.prepareStatement("SELECT USERID, USERNAME, FIRSTNAME, LASTNAME, CREATORID FROM USERS ORDER BY LASTNAME, FIRSTNAME");
            rs = pStmt.executeQuery();
            List infos = new ArrayList();
            while (rs.next()) {
                // A partial VKCUser is built only so that toUserInfo and getFullName can be
                // reused.
                VKCUser user = new VKCUser();
                user.setUserId(new Integer(rs.getInt("USERID")));
                user.setUser(rs.getString("USERNAME"));
                user.setFirstname(rs.getString("FIRSTNAME"));
                user.setLastname(rs.getString("LASTNAME"));
                // getObject keeps a NULL CREATORID as null, where getInt would give 0.
                user.setCreatorId((Integer) rs.getObject("CREATORID"));
                infos.add(toUserInfo(user));
            }
            return infos;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Copies id, name, full name and creator; the messaging interval is added only by the variant
     * that takes a connection.
     */
    private static UserInfo toUserInfo(VKCUser user) {
        UserInfo info = new UserInfo();
        info.setUserId(user.getUserId());
        info.setUsername(user.getUser());
        info.setFullName(user.getFullName());
        info.setCreatorId(user.getCreatorId());
        return info;
    }

    /**
     * Runs the full user read just to test existence, so a user without a matching language or
     * template row counts as not existing.
     */
    public static final boolean isUserExistent(String username) throws DBException {
        return retrieveUser(username) != null;
    }

    /**
     * Stores the user's profile, password and rights; its groups and attributes too when they
     * are loaded (not null). Memberships it keeps stay as they were.
     */
    public static final void saveUser(VKCUser user) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            // The profile update, groups, attributes, messaging settings and keywords all run on
            // this one connection and commit once below; on failure all of them roll back.
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("UPDATE USERS SET USERNAME = ?, PASSWORD = ?, FIRSTNAME = ?, LASTNAME = ?, TITLE = ?, "
                    + "EMAIL = ?, COMPANY = ?, DEPARTMENT = ?, STREET = ?, ZIP = ?, CITY = ?, PHONE = ?, MOBILE = ?, FAX = ?, "
                    + "HOMEPAGEURL = ?, CONTACTURL = ?, LANGUAGEID = ?, VALIDFROM = ?, VALIDUNTIL = ?, ACCOUNTVALID = ?, "
                    + "PWDMISMATCHCOUNT = ?, ADMINPRIVILEGES = ?, ENABLEHTMLNOTIFICATION = ?, SHOWEMAIL = ?, SHOWTREE = ?, "
                    + "ALLOWMANAGESYSTEMVIEWTYPE = ?, SYSTEMVIEWTYPEID = ?, HOMECATEGORYID = ?, MANAGEOWNGROUPS = ?, "
                    + "MANAGEOWNPROXIES = ?, MANAGEOWNUSERS = ?, MANAGEOWNUSERSSYSTEMVIEWS = ?, MANAGEVIRTUALDOCUMENTQUERIES = ?, "
                    + "SESSIONTIMEOUT = ?, QUOTA = ?, PASSWORDCHANGED = ?, PASSWORDCHANGEDTS = ?, LASTCHANGERID = ?, "
                    + "LASTCHANGED = ? WHERE USERID = ?");
            // 40 values: the 39 SET columns in the order of the SQL, then USERID for the WHERE
            // clause. Adding a column means changing both lists at the same place. CREATORID,
            // CREATED, DEDICATEDUSERSADMIN, EXTERNALUSER and GUESTUSER are not in the list and
            // keep their stored values.
            Object[] values = { user.getUser(), user.getPassword(), user.getFirstname(), user.getLastname(), user.getTitle(),
                    user.getEmail(), user.getCompany(), user.getDepartment(), user.getStreet(), user.getZip(), user.getCity(),
                    user.getPhone(), user.getMobile(), user.getFax(), user.getHomepageURL(), user.getContactURL(),
                    user.getLanguageId(), user.getValidFrom(), user.getValidUntil(), flag(user.getAccountValid()),
                    user.getPwdMismatchCount(), flag(user.hasAdminPrivileges()), flag(user.isEnableHtmlNotification()),
                    flag(user.isShowEmail()), new Integer(user.getShowTree()), flag(user.isAllowManageSystemViewType()),
                    user.getSystemViewTypeId(), user.getHomeCategoryId(), flag(user.getManageOwnGroups()),
                    flag(user.getManageOwnProxies()), flag(user.getManageOwnUsers()), flag(user.isManageOwnUsersSystemViews()),
                    flag(user.isManageVirtualDocumentQueries()), user.getSessionTimeout(), user.getQuota(),
                    flag(user.isPasswordChanged()), user.getPasswordChangedTs(), user.getLastChangerId(), user.getLastChanged(),
                    user.getUserId() };
            for (int i = 0; i < values.length; i++) {
                pStmt.setObject(i + 1, values[i]);
            }
            pStmt.executeUpdate();
            DBHelper.close(pStmt);
            // A null group list means the groups were not loaded, so memberships stay untouched;
            // an empty list removes them all.
            if (user.getGroups() != null) {
                saveGroups(user, conn);
            }
            if (user.getDynaAttributes() != null) {
                // Attributes are replaced as a whole: all old rows go, then the current ones are
                // inserted in list order.
                pStmt = conn.prepareStatement("DELETE FROM USERATTRIBUTES WHERE USERID = ?");
                pStmt.setInt(1, user.getUserId().intValue());
                pStmt.executeUpdate();
                DBHelper.close(pStmt);
                pStmt = conn.prepareStatement("INSERT INTO USERATTRIBUTES (USERID, NAME, VALUESTRING, AUTORIZATION) VALUES (?, ?, ?, ?)");
                for (int i = 0; i < user.getDynaAttributes().size(); i++) {
                    VKCDynUserAttribute attr = (VKCDynUserAttribute) user.getDynaAttributes().get(i);
                    // Attributes with an empty name are dropped, so a blank form row does not
                    // become a stored attribute.
                    if (StringUtils.isEmpty(attr.getName())) continue;
                    pStmt.setInt(1, user.getUserId().intValue());
                    pStmt.setString(2, attr.getName());
                    pStmt.setString(3, attr.getValue());
                    pStmt.setObject(4, attr.getAutorization());
                    pStmt.executeUpdate();
                }
            }
            // saveMessenger runs last on the same connection: it updates the messaging columns and
            // replaces the keywords before the single commit.
            saveMessenger(user, conn);
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Leaves the user in exactly the groups he holds: memberships he lost go, new ones are made
     * by his last changer.
     */
    private static void saveGroups(VKCUser user, Connection conn) throws Exception {
        // Example: stored groups {1, 2} and user.getGroups() holding 2 and 3. Group 1 is deleted,
        // 3 is inserted and 2 is left as it is. A group listed twice counts once, because kept is
        // a set.
        Set kept = new HashSet();
        for (int i = 0; i < user.getGroups().size(); i++) {
            kept.add(((VKCGroup) user.getGroups().get(i)).getGroupId());
        }
        // Reads the stored memberships on the caller's connection, so rows already written in this
        // transaction are seen.
        List old = VKCGroupSerializer.retrieveUserGroups(user.getUserId(), conn);
        Set oldIds = new HashSet();
        PreparedStatement pStmt = conn.prepareStatement("DELETE FROM GROUPUSERS WHERE GROUPID = ? AND USERID = ?");
        try {
            for (int i = 0; i < old.size(); i++) {
                Integer groupId = ((VKCGroup) old.get(i)).getGroupId();
                oldIds.add(groupId);
                if (!kept.contains(groupId)) {
                    pStmt.setInt(1, groupId.intValue());
                    pStmt.setInt(2, user.getUserId().intValue());
                    pStmt.executeUpdate();
                }
            }
        } finally {
            DBHelper.close(pStmt);
        }
        // After removing the stored ids, kept holds only the new memberships, which are inserted
        // with the user's last changer as their creator.
        kept.removeAll(oldIds);
        VKCGroupSerializer.insertGroupUser((Integer[]) kept.toArray(new Integer[0]), user.getUserId(), user.getLastChangerId(), conn);
    }

    /**
     * Boolean flags are written as Integer 1 or 0, because values are bound with setObject.
     */
    private static Integer flag(boolean b) {
        return new Integer(b ? 1 : 0);
    }

    /**
     * The users the old owner created now belong to the new owner (the new owner himself
     * excepted), changed by changerId.
     */
    public static final void changeUsersOwner(Integer oldOwnerId, Integer newOwnerId, Integer changerId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // USERID <> newOwnerId keeps the new owner from becoming his own creator. Example:
            // users 5 and 7 created by 3, new owner 7: only user 5 moves to 7. All moved rows get
            // the same changer and timestamp.
            pStmt = conn.prepareStatement("UPDATE USERS SET CREATORID = ?, LASTCHANGERID = ?, LASTCHANGED = ? WHERE CREATORID = ? AND USERID <> ?");
            pStmt.setInt(1, newOwnerId.intValue());
            pStmt.setInt(2, changerId.intValue());
            pStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            pStmt.setInt(4, oldOwnerId.intValue());
            pStmt.setInt(5, newOwnerId.intValue());
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Reads the profile, rights, groups and attributes of the user whose row rs stands on.
     */
    private static void readProfile(ResultSet rs, VKCUser user) throws Exception {
        // Fields that can be NULL are read with getObject and cast to Integer, so NULL stays null.
        // Fields read with getInt turn NULL into 0, or into false for flags.
        user.setCreated(rs.getTimestamp("CREATED"));
        user.setTitle(rs.getString("TITLE"));
        user.setCompany(rs.getString("COMPANY"));
        user.setDepartment(rs.getString("DEPARTMENT"));
        user.setStreet(rs.getString("STREET"));
        user.setZip(rs.getString("ZIP"));
        user.setCity(rs.getString("CITY"));
        user.setPhone(rs.getString("PHONE"));
        user.setMobile(rs.getString("MOBILE"));
        user.setFax(rs.getString("FAX"));
        user.setHomepageURL(rs.getString("HOMEPAGEURL"));
        user.setContactURL(rs.getString("CONTACTURL"));
        user.setLanguageId(new Integer(rs.getInt("LANGUAGEID")));
        user.setCreatorId((Integer) rs.getObject("CREATORID"));
        user.setShowEmail(rs.getInt("SHOWEMAIL") != 0);
        user.setShowTree(rs.getInt("SHOWTREE"));
        user.setAllowManageSystemViewType(rs.getInt("ALLOWMANAGESYSTEMVIEWTYPE") != 0);
        user.setSystemViewTypeId((Integer) rs.getObject("SYSTEMVIEWTYPEID"));
        user.setHomeCategoryId((Integer) rs.getObject("HOMECATEGORYID"));
        user.setManageOwnGroups(rs.getInt("MANAGEOWNGROUPS") != 0);
        user.setManageOwnProxies(rs.getInt("MANAGEOWNPROXIES") != 0);
        user.setManageOwnUsers(rs.getInt("MANAGEOWNUSERS") != 0);
        user.setManageOwnUsersSystemViews(rs.getInt("MANAGEOWNUSERSSYSTEMVIEWS") != 0);
        user.setManageVirtualDocumentQueries(rs.getInt("MANAGEVIRTUALDOCUMENTQUERIES") != 0);
        user.setDedicatedUsersAdmin(rs.getInt("DEDICATEDUSERSADMIN") != 0);
        user.setExternalUser(rs.getInt("EXTERNALUSER") != 0);
        user.setSessionTimeout((Integer) rs.getObject("SESSIONTIMEOUT"));
        user.setQuota((Integer) rs.getObject("QUOTA"));
        user.setPasswordChanged(rs.getInt("PASSWORDCHANGED") != 0);
        user.setPasswordChangedTs(rs.getTimestamp("PASSWORDCHANGEDTS"));
        user.setLastChangerId((Integer) rs.getObject("LASTCHANGERID"));
        user.setLastChanged(rs.getTimestamp("LASTCHANGED"));
        // The connection of the open result set is reused, so the extra queries run in the same
        // transaction as the user's read.
        Connection conn = rs.getStatement().getConnection();
        user.setGroups(VKCGroupSerializer.retrieveUserGroups(user.getUserId(), conn));
        List attributes = new ArrayList();
        // Attributes are ordered by name. A NULL AUTORIZATION reads as 0 because of getInt.
        PreparedStatement pStmt = conn.prepareStatement("SELECT NAME, VALUESTRING, AUTORIZATION FROM USERATTRIBUTES WHERE USERID = ? ORDER BY NAME");
        ResultSet attrs = null;
        try {
            pStmt.setInt(1, user.getUserId().intValue());
            attrs = pStmt.executeQuery();
            while (attrs.next()) {
                VKCDynUserAttribute attr = new VKCDynUserAttribute();
                attr.setUserId(user.getUserId());
                attr.setName(attrs.getString(1));
                attr.setValue(attrs.getString(2));
                attr.setAutorization(new Integer(attrs.getInt(3)));
                attributes.add(attr);
            }
        } finally {
            DBHelper.close(attrs);
            DBHelper.close(pStmt);
        }
        // Always set, even when empty, so saveUser later replaces the attributes instead of
        // skipping them.
        user.setDynaAttributes(attributes);
    }

    /**
     * @return the user of that id read in the caller's transaction, null when there is none.
     */
    public static final VKCUser retrieveUser(Integer userId, Connection conn) throws DBException {
        // Uses the caller's connection and neither commits nor closes it; only the statement and
        // result set are closed here.
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = conn.prepareStatement(SELECT_USER + "WHERE u.USERID = ?");
            pStmt.setInt(1, userId.intValue());
            rs = pStmt.executeQuery();
            return rs.next() ? readUser(rs) : null;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * @return the UserInfo with the messaging interval of the user, read in the caller's
     *         transaction; null when there is none.
     */
    public static final UserInfo retrieveUserInfo(Integer userId, Connection conn) throws DBException {
        VKCUser user = retrieveUser(userId, conn);
        if (user == null) {
            return null;
        }
        UserInfo info = toUserInfo(user);
        // Adds the messaging interval, which the plain UserInfo lacks; it comes from
        // MESSAGINGTIMEPERIOD, where NULL reads as 0.
        info.setMessagingInterval(user.getMessagingTimePeriod());
        return info;
    }

    /**
     * Reads the messenger settings and the keywords of the user.
     */
    private static void readMessenger(ResultSet rs, VKCUser user) throws Exception {
        user.setGuestUser(rs.getInt("GUESTUSER") != 0);
        user.setMessagingEnabled(rs.getInt("MESSAGINGENABLED") != 0);
        user.setMessagingTimePeriod(new Integer(rs.getInt("MESSAGINGTIMEPERIOD")));
        // Keywords are read on the same connection, in the order they were saved, into a
        // LinkedHashSet of VKCKeyword.
        user.setKeywords(VKCKeywordSerializer.retrieveKeywords(rs.getStatement().getConnection(), "USERKEYWORDS", "USERID",
                user.getUserId()));
    }

    private static void saveMessenger(VKCUser user, Connection conn) throws Exception {
        // The messaging period is unboxed with intValue, so it must not be null here.
        PreparedStatement pStmt = conn.prepareStatement("UPDATE USERS SET MESSAGINGENABLED = ?, MESSAGINGTIMEPERIOD = ? WHERE USERID = ?");
        try {
            pStmt.setInt(1, user.getMessagingEnabled() ? 1 : 0);
            pStmt.setInt(2, user.getMessagingTimePeriod().intValue());
            pStmt.setInt(3, user.getUserId().intValue());
            pStmt.executeUpdate();
        } finally {
            DBHelper.close(pStmt);
        }
        // saveKeywords deletes the user's rows in USERKEYWORDS and writes the current keywords,
        // adding new terms to KEYWORDS. It does not commit; the caller's commit covers it.
        VKCKeywordSerializer.saveKeywords(conn, user.getKeywords(), "USERKEYWORDS", "USERID", user.getUserId());
    }

    /**
     * The order here fixes the order of the values bound in importUser. It has 39 columns, among
     * them CREATORID and CREATED, which saveUser never writes.
     */
    private static final String[] IMPORT_COLUMNS = { "USERID", "USERNAME", "PASSWORD", "FIRSTNAME", "LASTNAME", "TITLE", "EMAIL",
            "COMPANY", "DEPARTMENT", "STREET", "ZIP", "CITY", "PHONE", "MOBILE", "FAX", "HOMEPAGEURL", "CONTACTURL", "LANGUAGEID",
            "VALIDFROM", "VALIDUNTIL", "ACCOUNTVALID", "ADMINPRIVILEGES", "ENABLEHTMLNOTIFICATION", "SHOWEMAIL", "SHOWTREE",
            "HOMECATEGORYID", "MANAGEOWNGROUPS", "MANAGEOWNPROXIES", "MANAGEOWNUSERS", "MANAGEOWNUSERSSYSTEMVIEWS",
            "MANAGEVIRTUALDOCUMENTQUERIES", "SESSIONTIMEOUT", "QUOTA", "PASSWORDCHANGED", "PASSWORDCHANGEDTS", "CREATORID", "CREATED",
            "LASTCHANGERID", "LASTCHANGED" };

    /**
     * Builds MERGE INTO USERS (...) KEY (USERID) VALUES with one placeholder per column: a first
     * "?" plus 38 ", ?", 39 in all. A row with an existing USERID is updated, and any other row is
     * inserted.
     */
    private static final String IMPORT_SQL = "MERGE INTO USERS (" + org.apache.commons.lang.StringUtils.join(IMPORT_COLUMNS, ", ")
            + ") KEY (USERID) VALUES (?" + org.apache.commons.lang.StringUtils.repeat(", ?", IMPORT_COLUMNS.length - 1) + ")";

    /**
     * Writes the imported users in the caller's transaction: new users are inserted, users already
     * stored (those merged into) updated, each with the groups and attributes he holds.
     */
    public static final void importUser(List users, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        try {
            for (int i = 0; i < users.size(); i++) {
                VKCUser user = (VKCUser) users.get(i);
                // One statement is prepared per user and closed after its execution.
                pStmt = conn.prepareStatement(IMPORT_SQL);
                // 39 values in exactly the IMPORT_COLUMNS order, starting with USERID; the user id
                // must be set before import.
                Object[] values = { user.getUserId(), user.getUser(), user.getPassword(), user.getFirstname(), user.getLastname(),
                        user.getTitle(), user.getEmail(), user.getCompany(), user.getDepartment(), user.getStreet(), user.getZip(),
                        user.getCity(), user.getPhone(), user.getMobile(), user.getFax(), user.getHomepageURL(), user.getContactURL(),
                        user.getLanguageId(), user.getValidFrom(), user.getValidUntil(), flag(user.getAccountValid()),
                        flag(user.hasAdminPrivileges()), flag(user.isEnableHtmlNotification()), flag(user.isShowEmail()),
                        new Integer(user.getShowTree()), user.getHomeCategoryId(), flag(user.getManageOwnGroups()),
                        flag(user.getManageOwnProxies()), flag(user.getManageOwnUsers()), flag(user.isManageOwnUsersSystemViews()),
                        flag(user.isManageVirtualDocumentQueries()), user.getSessionTimeout(), user.getQuota(),
                        flag(user.isPasswordChanged()), user.getPasswordChangedTs(), user.getCreatorId(), user.getCreated(),
                        user.getLastChangerId(), user.getLastChanged() };
                for (int j = 0; j < values.length; j++) {
                    pStmt.setObject(j + 1, values[j]);
                }
                pStmt.executeUpdate();
                DBHelper.close(pStmt);
                // As in saveUser, groups are synchronised only when a list is present.
                if (user.getGroups() != null) {
                    saveGroups(user, conn);
                }
                // Attributes are always cleared, even when the user has none, so an imported user
                // keeps only the attributes he brings; unlike saveUser, every attribute is
                // written, whatever its name.
                pStmt = conn.prepareStatement("DELETE FROM USERATTRIBUTES WHERE USERID = ?");
                pStmt.setInt(1, user.getUserId().intValue());
                pStmt.executeUpdate();
                DBHelper.close(pStmt);
                pStmt = conn.prepareStatement("INSERT INTO USERATTRIBUTES (USERID, NAME, VALUESTRING, AUTORIZATION) VALUES (?, ?, ?, ?)");
                // The null check sits in the loop condition, so a null attribute list inserts
                // nothing after the delete.
                for (int j = 0; user.getDynaAttributes() != null && j < user.getDynaAttributes().size(); j++) {
                    VKCDynUserAttribute attr = (VKCDynUserAttribute) user.getDynaAttributes().get(j);
                    pStmt.setInt(1, user.getUserId().intValue());
                    pStmt.setString(2, attr.getName());
                    pStmt.setString(3, attr.getValue());
                    pStmt.setObject(4, attr.getAutorization());
                    pStmt.executeUpdate();
                }
                DBHelper.close(pStmt);
            }
        } catch (Exception e) {
            // There is no commit or rollback here: the caller's transaction decides whether all
            // imported users are kept.
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
        }
    }
}
