/*
 * Tests the external API against a freshly reset test database. Each test starts logged in as
 * admin and drives VKCUserDAO, VKCCategoryDAO and VKCExternalUtils. It then checks the rows they
 * leave in CATEGORIES and ACLENTRIES with plain SQL, so the assertions do not depend on the DAOs
 * reading their own writes back.
 */
package vkc.external;

import static org.junit.Assert.*;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

import vkc.TestDB;
import vkc.view.WebShare;

public class VKCExternalUtilsTest {

    private VKCUserDAO admin;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the login, so the users "admin" and "user" and root category 1
        // exist in a known state whatever an earlier test changed.
        TestDB.reset();
        admin = VKCUserDAO.login("admin", "admin");
    }

    /**
     * Flattens a result into one string: the columns of a row are joined by commas and each row
     * ends with ';'. For example, two rows (a, b) and (c, d) give "a,b;c,d;". An empty result
     * gives "", and an SQL NULL shows as "null" because StringBuffer.append of a null String
     * appends that word.
     */
    private static String query(String sql) throws Exception {
        Connection conn = WebShare.database.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            StringBuffer rows = new StringBuffer();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    rows.append(i > 1 ? "," : "").append(rs.getString(i));
                rows.append(';');
            }
            return rows.toString();
        } finally {
            // Closing in finally returns the connection even when the query or an assertion inside
            // it fails.
            conn.close();
        }
    }

    private static void execute(String sql) throws Exception {
        Connection conn = WebShare.database.getConnection();
        conn.createStatement().execute(sql);
        // Commits before closing, so the inserted or updated row is kept even where the connection
        // does not auto-commit.
        conn.commit();
        conn.close();
    }

    @Test
    public void initFailsWithoutLicenceFile() throws Exception {
        try {
            VKCExternalUtils.init(TestDB.WEBAPP);
            // Reaching this line means init accepted the test webapp, which has no licence file;
            // only an IOException passes.
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void loginRefusesWrongPassword() throws Exception {
        assertEquals("admin", admin.getIntUser().getUser());
        try {
            VKCUserDAO.login("admin", "wrong");
            fail();
        } catch (VKCExternalException e) {
            // Error code 2 is the one the login gives for a wrong password.
            assertEquals(2, e.getErrorCode());
        }
    }

    @Test
    public void createsCategoriesWithUserPermissions() throws Exception {
        VKCUserDAO user = VKCUserDAO.login("user", "user");
        VKCCategoryDAO parent = VKCCategoryDAO.retrieveVKCCategoryDAO(new Integer(1), admin);
        VKCCategoryDAO cat = new VKCCategoryDAO("Name", "Description", new Integer(1));
        cat.save(admin);
        parent.addSubCategory(cat, admin);
        // Dropping the public entry leaves the user entry as the only ACL row of cat, which the
        // check "user,2,1;" relies on: accessor 2 with read right 1.
        cat.removePublicPermission(admin);
        cat.addUserPermission(admin, user, true, true, true, true, false, true);
        cat.save(admin);
        // cat2 gets no permissions of its own, so the expected "public,1;" row is the default
        // entry a new category receives.
        VKCCategoryDAO cat2 = new VKCCategoryDAO("Sub", "Below", cat.getCategoryId());
        cat2.save(admin);

        // CREATORID 1 is the admin who saved the category.
        assertEquals("Name,Description,1,1;", query("SELECT NAME, DESCRIPTION, PARENTCATEGORYID, CREATORID FROM CATEGORIES WHERE CATEGORYID = " + cat.getCategoryId()));
        assertEquals("user,2,1;", query("SELECT ACLTYPE, ACCESSORID, READRIGHT FROM ACLENTRIES WHERE CATEGORYID = " + cat.getCategoryId()));
        assertEquals("Sub," + cat.getCategoryId() + ";public,1;",
                query("SELECT NAME, PARENTCATEGORYID FROM CATEGORIES WHERE CATEGORYID = " + cat2.getCategoryId())
                + query("SELECT ACLTYPE, READRIGHT FROM ACLENTRIES WHERE CATEGORYID = " + cat2.getCategoryId()));
    }

    @Test
    public void projectIsCopiedFromTheTemplateTheRootNames() throws Exception {
        try {
            // Only the side effect matters here: init has opened the database even though it then
            // fails on the missing licence.
            VKCExternalUtils.init(TestDB.WEBAPP);
        } catch (IOException noLicence) {
            // the database is open: init sets it before it reads the licence
        }
        try {
            VKCExternalUtils.createProjectFromTemplate(admin, "Project");
            fail();
        } catch (VKCExternalException e) {
            // Error code 1 is returned while no template is configured for the root.
            assertEquals(1, e.getErrorCode());
        }
        VKCCategoryDAO template = new VKCCategoryDAO("Template", null, new Integer(1));
        template.addUserPermission(admin, admin, true, false, false, false, false, false);
        template.save(admin);
        new VKCCategoryDAO("Phase 1", null, template.getCategoryId()).save(admin);
        // Dynamic attribute set 50 carries PWS_STA_ID with the template's id as its value. The
        // next statement attaches that set to root category 1, which is where
        // createProjectFromTemplate is expected to find its template.
        execute("INSERT INTO DYNAATTRIBUTES VALUES (50, 'PWS_STA_ID', '" + template.getCategoryId() + "')");
        execute("UPDATE CATEGORIES SET DYNAATTRSID = 50 WHERE CATEGORYID = 1");

        VKCCategoryDAO project = VKCExternalUtils.createProjectFromTemplate(admin, "Project");
        Integer id = project.getCategoryId();
        assertEquals("Project,1;", query("SELECT NAME, PARENTCATEGORYID FROM CATEGORIES WHERE CATEGORYID = " + id));
        // ORDER BY ACLTYPE puts "public" before "user". The project has a public entry without
        // accessor and a user entry for admin (accessor 1), not the admin-only entry of the
        // template.
        assertEquals("public,null;user,1;", query("SELECT ACLTYPE, ACCESSORID FROM ACLENTRIES WHERE CATEGORYID = " + id + " ORDER BY ACLTYPE"));
        // The template's child "Phase 1" must reappear under the new project.
        assertEquals("Phase 1;", query("SELECT NAME FROM CATEGORIES WHERE PARENTCATEGORYID = " + id));
    }
}
