/*
 * Checks copying admin rights from user 62 to user 63. The page offers 63 as a target, and the
 * rights flags are merged. Users and groups created by 62 then show 63 as creator.
 */
package vkc.administration;

import static org.junit.Assert.*;
import static vkc.administration.Sql.*;

import org.junit.Test;

import vkc.WebClient;

public class CopyAdminRightsIT {

    @Test
    public void rightsMergeAndUsersAndGroupsPassToTheNewOwner() throws Exception {
        // User 62 owns user 64 and group 10 below, and also created user 63, the target.
        exec("INSERT INTO USERS (USERID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, MANAGEOWNUSERS, MANAGEOWNGROUPS) VALUES "
                + "(62, 'oldowner', 'x', 'Olga', 'Old', 1, 1)");
        exec("INSERT INTO USERS (USERID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, MANAGEOWNPROXIES, CREATORID) VALUES "
                + "(63, 'newowner', 'x', 'Nina', 'New', 1, 62), (64, 'owned', 'x', 'O', 'Owned', 0, 62)");
        exec("INSERT INTO USERGROUPS (GROUPID, NAME, CREATORID) VALUES (10, 'owned group', 62)");
        WebClient web = new WebClient();
        web.login("admin", "admin");
        assertTrue(web.get("/copyAdminRights.do?userId=62").contains("<option value=\"63\">Nina New</option>"));
        String page = web.post("/copyAdminRights.do", new String[] { "userId", "62", "selectedUserId", "63", "action.copy.adminrights", "x" });
        assertTrue(page, page.contains("The admin rights have been copied to New, Nina."));
        // "1 1 1 0": 63 had only MANAGEOWNPROXIES, gains 62's users and groups rights, and keeps
        // its own flag, while the right neither user had stays 0.
        assertEquals("1 1 1 0", query("SELECT MANAGEOWNUSERS || ' ' || MANAGEOWNGROUPS || ' ' || MANAGEOWNPROXIES || ' ' "
                + "|| MANAGEVIRTUALDOCUMENTQUERIES FROM USERS WHERE USERID = 63"));
        // "63 62 63 1": user 64 and group 10 now name 63 as creator. User 63 itself keeps creator
        // 62. The group's last changer is user 1, the logged-in admin.
        assertEquals("63 62 63 1", query("SELECT (SELECT CREATORID FROM USERS WHERE USERID = 64) || ' ' || (SELECT CREATORID FROM USERS "
                + "WHERE USERID = 63) || ' ' || CREATORID || ' ' || LASTCHANGERID FROM USERGROUPS WHERE GROUPID = 10"));
    }
}
