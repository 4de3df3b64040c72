package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import vkc.db.entities.VKCLanguage;
import vkc.db.entities.VKCTemplate;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;
import vkc.view.bean.UserInfo;

/**
 * Reads and writes the users of table USERS.
 */
public class VKCUserSerializer {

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

    private static VKCUser readUser(ResultSet rs) throws Exception {
        VKCUser user = new VKCUser();
        user.setUserId(new Integer(rs.getInt("USERID")));
        user.setUser(rs.getString("USERNAME"));
        user.setPassword(rs.getString("PASSWORD"));
        user.setFirstname(rs.getString("FIRSTNAME"));
        user.setLastname(rs.getString("LASTNAME"));
        user.setEmail(rs.getString("EMAIL"));
        user.setLanguage(new VKCLanguage(new Integer(rs.getInt("LANGUAGEID")), rs.getString("SHORTNAME"), rs.getString("NAME_KEY")));
        user.setTemplate(new VKCTemplate(rs.getString("TEMPLATENAME")));
        user.setValidFrom(rs.getTimestamp("VALIDFROM"));
        user.setValidUntil(rs.getTimestamp("VALIDUNTIL"));
        user.setAccountValid(rs.getInt("ACCOUNTVALID") != 0);
        user.setPwdMismatchCount(new Integer(rs.getInt("PWDMISMATCHCOUNT")));
        user.setAdminPrivileges(rs.getInt("ADMINPRIVILEGES") != 0);
        user.setEnableHtmlNotification(rs.getInt("ENABLEHTMLNOTIFICATION") != 0);
        readMessenger(rs, user);
        return user;
    }

    public static final void setUserPwdMismatchCount(Integer userId, Integer count) throws DBException {
        update("UPDATE USERS SET PWDMISMATCHCOUNT = ? WHERE USERID = ?", count, userId);
    }

    public static final void setUserValidFrom(Integer userId, Timestamp validFrom) throws DBException {
        update("UPDATE USERS SET VALIDFROM = ? WHERE USERID = ?", validFrom, userId);
    }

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
     * @return the user of that id read in the caller's transaction, null when there is none.
     */
    public static final VKCUser retrieveUser(Integer userId, Connection conn) throws DBException {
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
     * @return what the mail queue needs of the user, null when there is none.
     */
    public static final UserInfo retrieveUserInfo(Integer userId, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = conn.prepareStatement("SELECT MESSAGINGTIMEPERIOD FROM USERS WHERE USERID = ?");
            pStmt.setInt(1, userId.intValue());
            rs = pStmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            UserInfo info = new UserInfo();
            info.setMessagingInterval(new Integer(rs.getInt(1)));
            return info;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * Stores the user's profile.
     */
    public static final void saveUser(VKCUser user) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            saveMessenger(user, conn);
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCUserSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    /**
     * Reads the messenger settings and the keywords of the user.
     */
    private static void readMessenger(ResultSet rs, VKCUser user) throws Exception {
        user.setGuestUser(rs.getInt("GUESTUSER") != 0);
        user.setMessagingEnabled(rs.getInt("MESSAGINGENABLED") != 0);
        user.setMessagingTimePeriod(new Integer(rs.getInt("MESSAGINGTIMEPERIOD")));
        user.setKeywords(VKCKeywordSerializer.retrieveKeywords(rs.getStatement().getConnection(), "USERKEYWORDS", "USERID",
                user.getUserId()));
    }

    private static void saveMessenger(VKCUser user, Connection conn) throws Exception {
        PreparedStatement pStmt = conn.prepareStatement("UPDATE USERS SET MESSAGINGENABLED = ?, MESSAGINGTIMEPERIOD = ? WHERE USERID = ?");
        try {
            pStmt.setInt(1, user.getMessagingEnabled() ? 1 : 0);
            pStmt.setInt(2, user.getMessagingTimePeriod().intValue());
            pStmt.setInt(3, user.getUserId().intValue());
            pStmt.executeUpdate();
        } finally {
            DBHelper.close(pStmt);
        }
        VKCKeywordSerializer.saveKeywords(conn, user.getKeywords(), "USERKEYWORDS", "USERID", user.getUserId());
    }
}
