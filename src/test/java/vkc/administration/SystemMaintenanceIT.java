/*
 * Drives the export and import maintenance pages end to end as admin, on rows seeded straight into
 * the database and archive files written under target/archive. export posts the export form for
 * category 70, and exportFile pulls the zip path out of the result page, so a test that needs an
 * export file calls them in that order. upload sends a hand-built multipart request to the import
 * page, and rename turns a conflict page into the second-step form. Results are then checked in
 * the database through the Sql helpers and in the mails caught by a local GreenMail SMTP server.
 */
package vkc.administration;

import static org.junit.Assert.*;
import static vkc.administration.Sql.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import vkc.WebClient;

public class SystemMaintenanceIT {

    /** category 70 "Projekt" (group MigTeam and user mig2 may read) with 71 "Plan" (owner mig1, made by mig2); Bericht.txt in two versions */
    @BeforeClass
    public static void data() throws Exception {
        // Seeds one tree: Projekt (70) under root 1 and Plan (71) under 70. Group 71 holds only
        // user 71, and ACL rows give read rights to a group, a user and an owner. Document 71 is
        // version 2 of document 70 through PREDOCID, and document 70 has no category of its own.
        // The ARCHIVEID values match the files written below. The category search query names
        // category 71, so an import has to rewrite that id.
        exec("INSERT INTO USERS (USERID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL, CREATORID) VALUES "
                + "(71, 'mig1', 'x', 'Mia', 'One', 'mig1@localhost', 1), (72, 'mig2', 'x', 'Max', 'Two', 'mig2@localhost', 1);"
                + "INSERT INTO USERGROUPS (GROUPID, NAME, CREATORID) VALUES (71, 'MigTeam', 1); INSERT INTO GROUPUSERS (GROUPID, USERID) VALUES (71, 71);"
                + "INSERT INTO CATEGORIES (CATEGORYID, NAME, CREATORID, FLAG, PARENTCATEGORYID) VALUES (70, 'Projekt', 1, 1, 1), (71, 'Plan', 72, 1, 70);"
                + "INSERT INTO ACLENTRIES (CATEGORYID, ACLTYPE, ACCESSORID, READRIGHT, CREATORID) VALUES (70, 'group', 71, 1, 1), (70, 'user', 72, 1, 1), "
                + "(71, 'owner', 71, 1, 1);"
                + "INSERT INTO DOCUMENTS (DOCUMENTID, NAME, CATEGORYID, PUBLISHERID, FLAG, DOCTYPEID, VERSIONNO, PREDOCID, DYNAATTRSID, ARCHIVEID) VALUES "
                + "(70, 'Bericht.txt', NULL, 71, 1, 1, 1, NULL, 70, 9070), (71, 'Bericht.txt', 70, 71, 1, 1, 2, 70, NULL, 9071), "
                + "(72, 'Plan.txt', 71, 71, 1, 1, 1, NULL, NULL, 9072);"
                + "INSERT INTO DYNAATTRIBUTES VALUES (70, 'CategoryId', '70');"
                + "INSERT INTO CATEGORYSEARCHQUERIES VALUES (70, 70, 'categoryId:(71)'), (71, 70, '(Plan)');"
                + "INSERT INTO USERREGSEARCHQUERIES VALUES (70, 70, 72, '(Bericht)', 'Reports')");
        String[] texts = { "Version eins", "Version zwei", "Plan text" };
        // File 9070 + i gets texts[i], so 9070 holds the first version's text, which the import
        // test reads back from its copy.
        for (int i = 0; i < 3; i++) Files.write(new File("target/archive/" + (9070 + i)).toPath(), texts[i].getBytes("UTF-8"));
    }

    static String export(WebClient web) throws Exception {
        web.login("admin", "admin");
        // The GET loads the form before the POST, which asks for category 70 with subcategories,
        // older versions and the virtualDocuments option set.
        web.get("/exportMaintenance.do");
        return web.post("/exportMaintenance.do", new String[] { "categoryId", "70", "recursive", "on", "includeVersion", "on", "virtualDocuments", "on",
                "action.export", "x" });
    }

    static File exportFile(String page) {
        // The page shows the path followed by a size in parentheses, such as
        // "out/Projekt_Export_1.zip (2,5 KB)". Group 1 is the non-blank run ending in .zip.
        Matcher m = Pattern.compile("(\\S*Projekt_Export_\\S*\\.zip) \\([\\d.,]+ \\w+\\)").matcher(page);
        assertTrue(page, m.find());
        return new File(m.group(1));
    }

    @Test
    public void exportHoldsObjectsAndTheArchive() throws Exception {
        String page = export(new WebClient());
        assertTrue(page, page.contains("The export has been completed."));
        ZipFile zip = new ZipFile(exportFile(page));
        // With the delimiter \A, which matches only at the start of input, Scanner returns the
        // whole entry as one token.
        String xml = new Scanner(zip.getInputStream(zip.getEntry("Objects.xml")), "UTF-8").useDelimiter("\\A").next();
        // Objects.xml must carry the group, the user named in the ACL and the stored user search
        // query.
        assertTrue(xml.contains("<name>MigTeam</name>") && xml.contains("<user>mig2</user>") && xml.contains("(Bericht)"));
        // SevenZFile reads from a file, so the 7z entry is first copied out of the zip into a
        // temporary file.
        File sevenZ = File.createTempFile("archive", ".7z");
        Files.copy(zip.getInputStream(zip.getEntry("ArchiveFile.7z")), sevenZ.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        zip.close();
        Set names = new HashSet();
        SevenZFile archive = SevenZFile.builder().setFile(sevenZ).get();
        for (SevenZArchiveEntry e = archive.getNextEntry(); e != null; e = archive.getNextEntry()) names.add(e.getName());
        archive.close();
        // Paths mirror the tree: 70/ for Projekt and 70/71/ for Plan. Files are named
        // name-Version-n-Id-documentId, and both versions of Bericht are present.
        String[] expected = { "readme.txt", "70/vkc_index.html", "70/vkc_index.xml", "70/vkc_doc_id_71.html", "70/Bericht-Version-2-Id-71.txt",
                "70/Bericht-Version-1-Id-70.txt", "70/71/vkc_index.html", "70/71/Plan-Version-1-Id-72.txt" };
        // Only presence is checked, so extra entries in the archive do not fail the test.
        for (int i = 0; i < expected.length; i++) assertTrue(expected[i] + " in " + names, names.contains(expected[i]));
    }

    static String upload(WebClient web, byte[] zip, String fileName, String... fields) throws Exception {
        web.get("/importMaintenance.do");
        HttpURLConnection conn = (HttpURLConnection) new URL(WebClient.BASE + "/importMaintenance.do").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
        // The body is built in memory: each name/value pair becomes its own part, then the file
        // goes under importFile, and the closing boundary ends the body. An odd number of fields
        // throws at fields[i + 1].
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(zip);
        body.write("\r\n--BOUNDARY--\r\n".getBytes("UTF-8"));
        OutputStream out = conn.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        // The whole response page is read as one string.
        return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** the form fields of the conflict names on the page, each given the name chosen for it */
    static String[] rename(String page, String... choices) {
        // Room for a label and a value field per chosen pair, plus the six fixed step fields. For
        // example, three pairs (six choices) give 6 * 2 + 6 = 18 slots.
        String[] fields = new String[choices.length * 2 + 6];
        int n = 0;
        // Group 1 is the indexed field name, such as userName[0], and group 3 is the name the page
        // shows for it. Only single-digit indexes match.
        Matcher m = Pattern.compile("name=\"((user|group)Name\\[\\d\\])\\.label\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            for (int i = 0; i < choices.length; i += 2) {
                // choices holds old/new pairs. A page name equal to an old name gets its .label
                // set to that old name and its .value set to the new one.
                if (choices[i].equals(m.group(3))) {
                    fields[n++] = m.group(1) + ".label"; fields[n++] = choices[i];
                    fields[n++] = m.group(1) + ".value"; fields[n++] = choices[i + 1];
                }
            }
        }
        // Fails with the page shown when a chosen name is missing from the page, because n then
        // stays short of every pair having been placed.
        assertEquals(page, choices.length * 2, n);
        // The fixed fields send the choices as step 2 of an import under category 1.
        String[] rest = { "step", "2", "categoryId", "1", "action.import", "x" };
        System.arraycopy(rest, 0, fields, n, 6);
        return fields;
    }

    @Test
    public void importInThreeStepsThenAtOnceInOneSession() throws Exception {
        // Export and import run against the same server, so the import gets a fresh export of the
        // seeded tree.
        byte[] zip = Files.readAllBytes(exportFile(export(new WebClient())).toPath());
        // The MailServer parameter is pointed at this GreenMail instance so notification mails can
        // be checked. The finally block resets it even when an assertion fails.
        GreenMail mail = new GreenMail(new ServerSetup(3225, null, "smtp"));
        mail.start();
        exec("UPDATE SYSPARAMETERS SET VALUESTRING = 'localhost:3225' WHERE NAME = 'MailServer'");
        try {
            WebClient web = new WebClient();
            web.login("admin", "admin");
            // Step 1 under root category 1 finds mig1, mig2 and MigTeam already present, so the
            // page lists all three as conflicts.
            String page = upload(web, zip, "export.zip", "step", "1", "categoryId", "1", "action.import", "x");
            // Both users are mapped to mig9, which names one target twice, so the page reports the
            // conflict instead of importing.
            page = web.post("/importMaintenance.do", rename(page, "mig1", "mig9", "mig2", "mig9", "MigTeam", "MigCrew"));
            assertTrue(page, page.contains("These names are taken or chosen twice: mig9"));
            // Keeping mig1, renaming mig2 to mig3 and renaming MigTeam to MigCrew is accepted, and
            // the import runs.
            page = web.post("/importMaintenance.do", rename(page, "mig1", "mig1", "mig2", "mig3", "MigTeam", "MigCrew"));
            assertTrue(page, page.contains("The import has been completed."));

            // The imported root is named Projekt_migration_von-… under category 1. The ^ escapes
            // the underscores, which LIKE would otherwise treat as any single character.
            String root = query("SELECT CATEGORYID FROM CATEGORIES WHERE NAME LIKE 'Projekt^_migration^_von-%' ESCAPE '^' AND PARENTCATEGORYID = 1");
            String plan = query("SELECT CATEGORYID FROM CATEGORIES WHERE NAME = 'Plan' AND PARENTCATEGORYID = " + root);
            String crew = query("SELECT GROUPID FROM USERGROUPS WHERE NAME = 'MigCrew'");
            String mig3 = query("SELECT USERID FROM USERS WHERE USERNAME = 'mig3'");
            // The renamed user keeps its old name in a user attribute.
            assertEquals("mig2", query("SELECT VALUESTRING FROM USERATTRIBUTES WHERE NAME = 'Username before migration' AND USERID = " + mig3));
            // Plan was created by user 72 and now points to mig3's new id, so creator ids are
            // remapped. Membership stays with user 71, whom mig1 was kept as.
            assertEquals(mig3, query("SELECT CREATORID FROM CATEGORIES WHERE CATEGORYID = " + plan));
            assertEquals("71", query("SELECT LISTAGG(USERID) FROM GROUPUSERS WHERE GROUPID = " + crew));
            // The ACL rows of the new root point to the new group and user ids, ordered by type so
            // the listed string is stable.
            assertEquals("group " + crew + ",user " + mig3, query("SELECT LISTAGG(ACLTYPE || ' ' || ACCESSORID, ',') WITHIN GROUP (ORDER BY ACLTYPE) "
                    + "FROM ACLENTRIES WHERE CATEGORYID = " + root));
            // categoryId:(71) is rewritten to the new Plan id, while the free-text query (Plan) is
            // copied unchanged.
            assertEquals("(Plan),categoryId:(" + plan + ")", query("SELECT LISTAGG(QUERYFIELD, ',') WITHIN GROUP (ORDER BY QUERYFIELD) "
                    + "FROM CATEGORYSEARCHQUERIES WHERE CATEGORYID = " + root));
            assertEquals("(Bericht)", query("SELECT QUERYFIELD FROM USERREGSEARCHQUERIES WHERE USERID = " + mig3));
            // The version 1 document is found as the predecessor of the document now in the new
            // root, and its archive file holds the first version's text.
            String old = query("SELECT d.ARCHIVEID FROM DOCUMENTS d JOIN DOCUMENTS n ON n.PREDOCID = d.DOCUMENTID WHERE n.CATEGORYID = " + root);
            assertEquals("Version eins", new String(Files.readAllBytes(new File("target/archive/" + old).toPath()), "UTF-8"));
            // Documents with ids above 72 are the new copies, and each of the three gets a
            // conversion status row.
            assertEquals("3", query("SELECT COUNT(*) FROM CONVERSIONSTATUS c JOIN DOCUMENTS d ON d.DOCUMENTID = c.DOCUMENTID WHERE d.DOCUMENTID > 72"));
            // One mail goes to mig2's address and names the new user name mig3.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("mig2@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("mig3"));

            // With selfNameGen, taken names get a _mig suffix and no conflict step appears. The
            // target is the first import's root.
            page = upload(web, zip, "export.zip", "step", "1", "categoryId", root, "selfNameGen", "on", "action.import", "x");
            assertTrue(page, page.contains("The import has been completed."));
            assertEquals("MigTeam_mig,mig1_mig,mig2_mig", query("SELECT (SELECT NAME FROM USERGROUPS WHERE NAME LIKE 'MigTeam%mig') || ',' || "
                    + "LISTAGG(USERNAME, ',') WITHIN GROUP (ORDER BY USERNAME) FROM USERS WHERE USERNAME LIKE 'mig%mig'"));
            // The second Projekt_migration category is created under the first import's root.
            assertEquals(root, query("SELECT PARENTCATEGORYID FROM CATEGORIES WHERE NAME LIKE 'Projekt_migration%' AND CATEGORYID <> " + root));
            // Waits until three mails in total have arrived, counting the one from the first
            // import.
            assertTrue(mail.waitForIncomingEmail(5000, 3));

            // Without selfNameGen, the names already imported are taken again. rename is called
            // only for its assertion that all three names are listed on the page.
            page = upload(web, zip, "export.zip", "step", "1", "categoryId", root, "action.import", "x");
            assertTrue(page, page.contains("These names are taken."));
            rename(page, "mig1", "mig1", "mig2", "mig2", "MigTeam", "MigTeam");
        } finally {
            exec("UPDATE SYSPARAMETERS SET VALUESTRING = 'localhost:3025' WHERE NAME = 'MailServer'");
            mail.stop();
        }
    }

    @Test
    public void missingOrWrongFileAndMissingRightsAreRefused() throws Exception {
        WebClient web = new WebClient();
        web.login("admin", "admin");
        assertTrue(web.post("/importMaintenance.do", new String[] { "step", "1", "action.import", "x" }).contains("Please choose a file."));
        // A single zero byte sent as a .txt file is refused.
        assertTrue(upload(web, new byte[1], "export.txt", "step", "1", "action.import", "x").contains("The file is no export file (zip)."));
        ZipFile export = new ZipFile(exportFile(export(web)));
        // Builds a zip with the real Objects.xml but 64 zero bytes as ArchiveFile.7z, which the
        // import refuses with the same message as a non-zip file.
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(broken);
        zip.putNextEntry(new ZipEntry("Objects.xml"));
        zip.write(new Scanner(export.getInputStream(export.getEntry("Objects.xml")), "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("ArchiveFile.7z"));
        zip.write(new byte[64]);
        zip.close();
        export.close();
        assertTrue(upload(web, broken.toByteArray(), "export.zip", "step", "1", "categoryId", "1", "action.import", "x").contains("The file is no export file (zip)."));
        WebClient user = new WebClient();
        // A plain user is denied both maintenance pages.
        user.login("user", "user");
        assertTrue(user.get("/importMaintenance.do").contains("Access denied"));
        assertTrue(user.get("/exportMaintenance.do").contains("Access denied"));
    }
}
