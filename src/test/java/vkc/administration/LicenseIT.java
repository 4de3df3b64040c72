/*
 * Checks the licence pages as admin. A licence is created in three languages with one empty text
 * and a bad end date. It is shown and hidden in the list and on the licence page, then activated
 * and deleted, and the rows are checked through a direct database connection after each step. A
 * second test shows a plain user is denied all three pages.
 */
package vkc.administration;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import vkc.WebClient;

public class LicenseIT {

    /**
     * Reads the first column of the first row, used for COUNT, MAX and a single flag. With no row,
     * getInt throws SQLException.
     */
    private static int count(Connection db, String sql) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void adminCreatesListsActivatesAndDeletesLicence() throws Exception {
        WebClient web = new WebClient();
        web.login("admin", "admin");
        // Language 3 gets an empty text and validUntil "soon" isn't a date; the checks below show
        // neither is stored.
        String page = web.post("/newLicense.do", new String[] {"dynaValue(languageId_1)", "Nur intern", "dynaValue(languageId_2)",
                "Internal only", "dynaValue(languageId_3)", "", "validFrom", "2024-01-31", "validUntil", "soon", "action.save.license", "Save"});
        assertTrue(page, page.indexOf("Licence administration") >= 0 && page.indexOf("Ada Admin") >= 0);
        Connection db = WebClient.database();
        try {
            // The new licence is taken as the one with the highest id.
            int id = count(db, "SELECT MAX(LICENSEID) FROM LICENSES");
            String sid = String.valueOf(id);
            ResultSet rs = db.createStatement().executeQuery("SELECT ACTIVE, CREATORID, VALIDFROM, VALIDUNTIL FROM LICENSES WHERE LICENSEID = " + id);
            assertTrue(rs.next());
            // Inactive, creator 1 (the admin), valid from midnight of the given day, and no end
            // date, since "soon" was dropped.
            assertEquals(0, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
            assertEquals("2024-01-31", rs.getTimestamp(3).toString().substring(0, 10));
            assertNull(rs.getTimestamp(4));
            // Only two texts exist: languages 1 and 2, and nothing for the empty language 3.
            assertEquals(2, count(db, "SELECT COUNT(*) FROM LICENSETEXTS WHERE LICENSEID = " + id + " AND LANGUAGEID IN (1, 2)"));
            assertEquals(2, count(db, "SELECT COUNT(*) FROM LICENSETEXTS WHERE LICENSEID = " + id));

            page = web.post("/licenseList.do", new String[] {"action.show.license", "Show", "selectedId", sid});
            // Showing a licence lists its languages by key "id_2" but no text yet.
            assertTrue(page.indexOf("name=\"" + id + "_2\"") >= 0 && page.indexOf("Internal only") < 0);
            page = web.post("/licenseList.do", new String[] {"showLicenses", sid, "action.show.license.language", "Show", "selectedId", sid, "selectedLanguageId", "2"});
            assertTrue(page.indexOf("Internal only") >= 0 && page.indexOf("Nur intern") < 0);
            // The posted dynaValue(id_2) marks language 2 as shown, so hiding it must remove the
            // text while the language name stays.
            page = web.post("/licenseList.do", new String[] {"showLicenses", sid, "dynaValue(" + id + "_2)", "true",
                    "action.hide.license.language", "Hide", "selectedId", sid, "selectedLanguageId", "2"});
            assertTrue(page.indexOf("English") >= 0 && page.indexOf("Internal only") < 0);
            page = web.post("/licenseList.do", new String[] {"showLicenses", sid, "action.hide.license", "Hide", "selectedId", sid});
            assertTrue(page.indexOf("English") < 0);

            page = web.post("/license.do", new String[] {"selectedIds", sid, "action.show.language", "Show", "selectedLanguageId", "1"});
            assertTrue(page.indexOf("German") >= 0 && page.indexOf("Nur intern") >= 0 && page.indexOf("Internal only") < 0);
            page = web.post("/license.do", new String[] {"selectedIds", sid, "action.hide.license", "Hide", "selectedId", sid});
            assertTrue(page.indexOf("German") < 0);

            // Activating sets ACTIVE to 1; deleting then removes the licence and its texts
            // together.
            web.post("/licenseList.do", new String[] {"selectedIds", sid, "action.activate.license", "Activate"});
            assertEquals(1, count(db, "SELECT ACTIVE FROM LICENSES WHERE LICENSEID = " + id));
            web.post("/licenseList.do", new String[] {"selectedIds", sid, "action.delete.licenses", "Delete"});
            assertEquals(0, count(db, "SELECT COUNT(*) FROM LICENSES WHERE LICENSEID = " + id));
            assertEquals(0, count(db, "SELECT COUNT(*) FROM LICENSETEXTS WHERE LICENSEID = " + id));
        } finally {
            db.close();
        }
    }

    @Test
    public void userWithoutAdminPrivilegesIsDenied() throws Exception {
        WebClient web = new WebClient();
        web.login("user", "user");
        String[] paths = {"/license.do", "/licenseList.do", "/newLicense.do"};
        // Each of the three licence pages gives the same access-denied text to a user without
        // admin privileges.
        for (int i = 0; i < paths.length; i++)
            assertTrue(paths[i], web.get(paths[i]).indexOf("Access denied: you lack the rights for this page.") >= 0);
    }
}
