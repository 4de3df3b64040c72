/*
 * Drives the group edit page as admin for group 2. The first test adds a member, saves new fields
 * and checks the stored row, then removes the member and saves again. The second posts a taken
 * name and an impossible date and checks that nothing is saved.
 */
package vkc.administration;

import static org.junit.Assert.*;
import static vkc.administration.Sql.*;

import org.junit.Test;

import vkc.WebClient;

public class EditGroupIT {

    /**
     * The base form of group 2. The assertions expect pairs passed after it to form() to replace
     * these values, as "Crew" replaces "Staff".
     */
    static final String[] GROUP = { "groupId", "2", "groupname", "Staff", "description", "All staff", "accountValid", "on" };

    @Test
    public void groupAndMembersAreSavedAndRemoved() throws Exception {
        WebClient web = new WebClient();
        web.login("admin", "admin");
        // The group is opened with a GET before the posts that change it.
        web.get("/editGroup.do?groupId=2");
        web.post("/editGroup.do", form(GROUP, "selectedAddUserIds", "1", "action.add.usersToGroup", "x"));
        String page = web.post("/editGroup.do", form(GROUP, "groupname", "Crew", "description", "The crew", "validFrom", "2020-01-01",
                "validUntil", "2030-06-30", "adminPrivileges", "on", "action.save.group", "x"));
        assertTrue(page, page.contains("value=\"Crew\"") && page.contains("value=\"2030-06-30\""));
        // validFrom is stored at midnight and validUntil at the end of its day, 23:59:59;
        // LASTCHANGERID 1 is the logged-in admin.
        assertEquals("Crew|The crew|1|2020-01-01 00:00:00|2030-06-30 23:59:59|1", query("SELECT NAME || '|' || DESCRIPTION || '|' || "
                + "ADMINPRIVILEGES || '|' || VALIDFROM || '|' || VALIDUNTIL || '|' || LASTCHANGERID FROM USERGROUPS WHERE GROUPID = 2"));
        // "1,2": user 1 was just added and user 2 was already a member of group 2.
        assertEquals("1,2", query("SELECT LISTAGG(USERID, ',') WITHIN GROUP (ORDER BY USERID) FROM GROUPUSERS WHERE GROUPID = 2"));

        web.post("/editGroup.do", form(GROUP, "selectedRemoveUserIds", "1", "action.remove.usersFromGroup", "x"));
        // adminPrivileges isn't posted here, so the checkbox counts as off and the expected value
        // is 0.
        web.post("/editGroup.do", form(GROUP, "action.save.group", "x"));
        assertEquals("Staff|0|2", query("SELECT NAME || '|' || ADMINPRIVILEGES || '|' || (SELECT LISTAGG(USERID, ',') FROM GROUPUSERS "
                + "WHERE GROUPID = 2) FROM USERGROUPS WHERE GROUPID = 2"));
    }

    @Test
    public void takenNameAndBadDateAreRefused() throws Exception {
        WebClient web = new WebClient();
        web.login("admin", "admin");
        web.get("/editGroup.do?groupId=2");
        // Both errors are expected on one page, so the name and the date are checked in the same
        // submit.
        String page = web.post("/editGroup.do", form(GROUP, "groupname", "Administrators", "validUntil", "2030-02-30", "action.save.group", "x"));
        assertTrue(page, page.contains("This group name is taken.") && page.contains("Not a date (yyyy-MM-dd): 2030-02-30"));
        // After a refused save the stored name is still Staff.
        assertEquals("Staff", query("SELECT NAME FROM USERGROUPS WHERE GROUPID = 2"));
    }
}
