/*
 * Checks that UserHelper.getUserStatistics counts a user's published documents and created
 * categories by CREATORID, PUBLISHERID and FLAG.
 */
package vkc.db.helper;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

import vkc.TestDB;
import vkc.view.WebShare;
import vkc.view.bean.UserStatistics;

public class UserHelperTest {

    @Test
    public void statisticsCountPublishedDocumentsAndCreatedCategories() throws Exception {
        TestDB.reset();
        Connection conn = WebShare.database.getConnection();
        // User 2 owns three categories (flags 0, 1, 2) and three documents (flags 1, 2, 1), yet
        // only two of each are counted, and the rows of user 1 never count.
        conn.createStatement().execute("INSERT INTO CATEGORIES (CATEGORYID, NAME, CREATORID, FLAG) VALUES "
                + "(2, 'a', 2, 0), (3, 'b', 2, 1), (4, 'c', 2, 2), (5, 'd', 1, 0)");
        conn.createStatement().execute("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, PUBLISHERID, FLAG) VALUES "
                + "(1, 'a', 2, 1), (2, 'b', 2, 2), (3, 'c', 2, 1), (4, 'd', 1, 1)");
        // Committed so the helper's own connection sees the rows.
        conn.commit();
        conn.close();
        UserStatistics statistics = UserHelper.getUserStatistics(new Integer(2));
        assertEquals(2, statistics.getNumPublishedDocuments());
        assertEquals(2, statistics.getNumCreatedCategories());
    }
}
