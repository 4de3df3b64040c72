/*
 * Drives the user edit page as admin. One test adds a group, a proxy and a free attribute, saves
 * the profile, checks the stored rows and the page, then removes all three. Another renames a user
 * and reads the random password from the mail. A third unlocks an account with password
 * mismatches, and the last shows a plain user is denied the admin pages.
 */
package vkc.administration;

import static org.junit.Assert.*;
import static vkc.administration.Sql.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import vkc.WebClient;

public class EditUserIT {

    /**
     * The base profile of user 3. Pairs passed after it to form() replace these values in the
     * posted form, as lastname "Third" does in the save below.
     */
    static final String[] PROFILE = { "userId", "3", "username", "user2", "firstname", "Uma", "lastname", "Second",
            "email", "user2@localhost", "accountValid", "on", "selectedLanguageId", "2", "showTree", "1",
            "selectedCategoryId", "1", "selectedSessionTimeout", "30", "selectedQuota", "null" };

    @Test
    public void profileGroupsProxiesAndAttributesAreSavedShownAndRemoved() throws Exception {
        WebClient web = new WebClient();
        web.login("admin", "admin");
        // A document published by user 3 lets the test check that the publisher name follows the
        // renamed user.
        exec("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, PUBLISHERID) VALUES (90, 'doc', 3)");
        web.get("/editUser.do?userId=3");
        // Each add button is its own post, as on the page, and the final save writes the profile.
        web.post("/editUser.do", form(PROFILE, "selectedAddGroupIds", "2", "action.add.groupsToUser", "x"));
        web.post("/editUser.do", form(PROFILE, "selectedAddProxyUserIds", "2", "action.add.proxyUserToUser", "x"));
        // Adds an empty attribute row at index 0, which the save below fills as dynaAttributes[0].
        web.post("/editUser.do", form(PROFILE, "action.add.dynaattribute", "x"));
        web.post("/editUser.do", form(PROFILE, "lastname", "Third", "title", "Dr.", "validFrom", "2020-01-01",
                "validUntil", "2030-12-31", "selectedLanguageId", "1", "selectedQuota", "100", "selectedSessionTimeout", "60",
                "manageOwnUsers", "on", "proxyDescription", "holiday", "proxyValidUntil", "2031-01-31",
                "dynaAttributes[0].name", "room", "dynaAttributes[0].value", "42", "dynaAttributes[0].autorization", "1",
                "action.save.profile", "x"));
        // The expected row, with validUntil at the end of its day, language 1, quota 100, timeout
        // 60 and manageOwnUsers on. The last changer is user 1, the admin.
        assertEquals("Dr.|Third|2030-12-31 23:59:59|1|100|60|1|1", query("SELECT TITLE || '|' || LASTNAME || '|' || "
                + "FORMATDATETIME(VALIDUNTIL, 'yyyy-MM-dd HH:mm:ss') || '|' || LANGUAGEID || '|' || QUOTA || '|' || SESSIONTIMEOUT "
                + "|| '|' || MANAGEOWNUSERS || '|' || LASTCHANGERID FROM USERS WHERE USERID = 3"));
        assertEquals("1", query("SELECT COUNT(*) FROM GROUPUSERS WHERE GROUPID = 2 AND USERID = 3"));
        // The proxy's end date is stored at 23:59:59 too.
        assertEquals("holiday 2031-01-31 23:59:59", query("SELECT DESCRIPTION || ' ' || VALIDUNTIL FROM PROXYUSERS WHERE USERID = 3 AND PROXYUSERID = 2"));
        assertEquals("room=42/1", query("SELECT NAME || '=' || VALUESTRING || '/' || AUTORIZATION FROM USERATTRIBUTES WHERE USERID = 3"));
        // "Uma Third": first name and the new last name, without the title.
        assertEquals("Uma Third", query("SELECT PUBLISHERNAME FROM DOCUMENTS WHERE DOCUMENTID = 90"));

        String page = web.get("/editUser.do?userId=3");
        assertTrue(page, page.contains("name=\"title\" value=\"Dr.\"") && page.contains("name=\"validUntil\" value=\"2030-12-31\"")
                && page.contains("<option value=\"2\">Staff</option>") && page.contains("name=\"proxyDescription\" value=\"holiday\"")
                && page.contains("name=\"dynaAttributes[0].name\" value=\"room\""));

        web.post("/editUser.do", form(PROFILE, "selectedRemoveGroupIds", "2", "action.remove.groupsFromUser", "x"));
        web.post("/editUser.do", form(PROFILE, "selectedRemoveProxyUserIds", "2", "action.remove.proxyUserFromUser", "x"));
        // An image button posts its name with ".x" and a click coordinate; selectedIndex 0 chooses
        // the attribute row to delete.
        web.post("/editUser.do", form(PROFILE, "selectedIndex", "0", "action.delete.dynaattribute.x", "1"));
        web.post("/editUser.do", form(PROFILE, "action.save.profile", "x"));
        // The three counts add up to 0 only when the group, proxy and attribute rows are all gone.
        assertEquals("0", query("SELECT (SELECT COUNT(*) FROM GROUPUSERS WHERE USERID = 3) + (SELECT COUNT(*) FROM PROXYUSERS "
                + "WHERE USERID = 3) + (SELECT COUNT(*) FROM USERATTRIBUTES WHERE USERID = 3)"));
    }

    @Test
    public void newUserNameGetsARandomPasswordByMail() throws Exception {
        // This test runs its own SMTP server, stopped in finally even when an assertion fails.
        GreenMail mail = new GreenMail(new ServerSetup(3025, null, "smtp"));
        mail.start();
        try {
            exec("INSERT INTO USERS (USERID, USERNAME, PASSWORD, EMAIL, CREATORID) VALUES (60, 'renameme', 'x', 'renameme@localhost', 1)");
            WebClient web = new WebClient();
            web.login("admin", "admin");
            web.get("/editUser.do?userId=60");
            // Only the user name changes, and the test expects a mail with a new password for it.
            web.post("/editUser.do", form(PROFILE, "userId", "60", "username", "renamed", "email", "renameme@localhost", "action.save.profile", "x"));
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
            // The password is read as exactly eight word characters after "Password: ".
            Matcher m = Pattern.compile("Password: (\\w{8})").matcher(body);
            assertTrue(body, m.find());
            assertTrue(new WebClient().login("renamed", m.group(1)).contains("Welcome, renamed."));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void lockedProfileIsUnlocked() throws Exception {
        // With 3 mismatches stored, the test expects the page to show the account as locked.
        exec("UPDATE USERS SET PWDMISMATCHCOUNT = 3 WHERE USERID = 3");
        WebClient web = new WebClient();
        web.login("admin", "admin");
        assertTrue(web.get("/editUser.do?userId=3").contains("The account is locked."));
        // The unlock button resets the count to 0 without a full profile save.
        assertFalse(web.post("/editUser.do", form(PROFILE, "action.unlock.profile", "x")).contains("The account is locked."));
        assertEquals("0", query("SELECT PWDMISMATCHCOUNT FROM USERS WHERE USERID = 3"));
        // A later save must not lock the account again; the city with a non-ASCII letter checks
        // that UTF-8 survives posting and storing.
        assertFalse(web.post("/editUser.do", form(PROFILE, "city", "K\u00f6ln", "action.save.profile", "x")).contains("The account is locked."));
        assertEquals("0|K\u00f6ln", query("SELECT PWDMISMATCHCOUNT || '|' || CITY FROM USERS WHERE USERID = 3"));
    }

    @Test
    public void usersWithoutTheRightsAreDenied() throws Exception {
        WebClient web = new WebClient();
        web.login("user", "user");
        // A user without admin rights gets "Access denied" on each of the four pages.
        String[] paths = { "/editUser.do?userId=3", "/changeUserPassword.do?userId=3", "/copyAdminRights.do?userId=3", "/editGroup.do?groupId=2" };
        for (int i = 0; i < paths.length; i++) {
            assertTrue(paths[i], web.get(paths[i]).contains("Access denied"));
        }
    }
}
