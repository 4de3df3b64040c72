/*
 * Tests VKCUserSerializer on a database that is reset before each test. Results are checked
 * straight in the tables with query, which returns the first column of the first row, or an empty
 * string if there is none. The tests cover how saving a user rewrites group memberships and
 * attributes, and how changeUsersOwner reassigns creators.
 */
package vkc.db.serializer;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import vkc.TestDB;
import vkc.db.entities.VKCDynUserAttribute;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCUser;
import vkc.view.WebShare;

public class VKCUserSerializerTest {

    /**
     * User id 3, whose memberships and owner are changed below.
     */
    private static final Integer USER2 = new Integer(3);

    @Before
    public void setUp() throws Exception {
        TestDB.reset();
    }

    private static String query(String sql) throws Exception {
        Connection conn = WebShare.database.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : "";
        } finally {
            conn.close();
        }
    }

    private static VKCGroup group(int id) {
        VKCGroup group = new VKCGroup();
        group.setGroupId(new Integer(id));
        return group;
    }

    @Test
    public void savingKeepsHeldMembershipsDropsLostOnesAndAddsNewOnesByTheChanger() throws Exception {
        VKCGroupSerializer.saveGroupUsers(new Integer(2), new Integer[] { USER2 }, new Integer(2));
        VKCUser user = VKCUserSerializer.retrieveUser(USER2);
        assertTrue(user.isMemberOf(new Integer(2)));
        // User 3 now holds group 2, added with creator 2, and is given groups 1 and 2; it is then
        // saved with user 1 as last changer.
        user.setGroups(new ArrayList(Arrays.asList(new VKCGroup[] { group(1), group(2) })));
        user.setLastChangerId(new Integer(1));
        VKCDynUserAttribute unnamed = new VKCDynUserAttribute();
        unnamed.setName("");
        // An attribute with an empty name, which the count below expects not to be stored.
        user.setDynaAttributes(Arrays.asList(new Object[] { unnamed }));
        VKCUserSerializer.saveUser(user);
        // The kept membership keeps its creator 2, while the new group 1 gets the changer 1 as
        // creator: '1:1,2:2'.
        assertEquals("1:1,2:2", query("SELECT LISTAGG(GROUPID || ':' || CREATORID, ',') WITHIN GROUP (ORDER BY GROUPID) FROM GROUPUSERS WHERE USERID = 3"));
        assertEquals("0", query("SELECT COUNT(*) FROM USERATTRIBUTES"));

        user.removeGroup(group(2));
        VKCUserSerializer.saveUser(user);
        // Removing group 2 from the user deletes its row on the next save.
        assertEquals("1", query("SELECT LISTAGG(GROUPID, ',') FROM GROUPUSERS WHERE USERID = 3"));
    }

    @Test
    public void unloadedGroupsAndAttributesStayAsTheyAre() throws Exception {
        VKCUser user = VKCUserSerializer.retrieveUser(new Integer(2));
        // With groups null the save changes the last name, but user 2 still holds one membership
        // and LANGUAGEID still reads 2.
        user.setGroups(null);
        user.setLastname("Renamed");
        VKCUserSerializer.saveUser(user);
        assertEquals("Renamed 1", query("SELECT LASTNAME || ' ' || (SELECT COUNT(*) FROM GROUPUSERS WHERE USERID = 2) FROM USERS WHERE USERID = 2"));
        assertEquals("Renamed 2", query("SELECT LASTNAME || ' ' || LANGUAGEID FROM USERS WHERE USERID = 2"));
    }

    @Test
    public void theNewOwnerDoesNotBecomeHisOwnCreator() throws Exception {
        Connection conn = WebShare.database.getConnection();
        // Adds user 4 with creator 1.
        conn.createStatement().execute("INSERT INTO USERS (USERID, USERNAME, PASSWORD, CREATORID) VALUES (4, 'made', 'x', 1)");
        conn.commit();
        conn.close();
        // Moves the users created by user 1 to user 3. User 3 itself keeps creator 1 rather than
        // becoming its own creator, while user 4 now shows 3.
        VKCUserSerializer.changeUsersOwner(new Integer(1), USER2, new Integer(1));
        assertEquals("3:1,4:3", query("SELECT LISTAGG(USERID || ':' || CREATORID, ',') WITHIN GROUP (ORDER BY USERID) FROM USERS WHERE USERID >= 3"));
    }
}
