/*
 * Tests the mail notification threads and MailManager against one shared fixture and a GreenMail
 * SMTP server on port 3125. Class setup stops the mail threads already running and points the
 * MailServer parameter at that port. It then builds the fixture: categories root/Docs/Sub readable
 * by group 5, users 11 to 18 with their registrations, and documents whose text is stored in the
 * archive and indexed. Each test starts one notification thread, waits for mail, stops the thread
 * and checks the messages and tables. The mailboxes are purged before each test, but database
 * changes such as flagged or deleted documents stay for the tests that follow.
 */
package vkc.messenger;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import vkc.TestDB;
import vkc.converter.TdfElement;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.exception.DBException;
import vkc.messenger.mail.DocDeleteNotification;
import vkc.messenger.mail.DocExpiredNotification;
import vkc.messenger.mail.DocPublishNotification;
import vkc.messenger.mail.MailManager;
import vkc.misc.MailUtils;
import vkc.search.Search;
import vkc.view.WebShare;

/**
 * Category root/Docs/Sub, read by group 5; documents 1 and its new version 2,
 * 3 related to them, 5 expired a day ago, 6 (without title) and 7 expired 40 and 10 days ago.
 */
public class MessengerMailTest {

    /**
     * The class-wide folder holds the search index for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The port matches the MailServer value written in setUp, so the mails of the code under test
     * arrive here.
     */
    static GreenMail greenMail = new GreenMail(new ServerSetup(3125, null, "smtp"));

    @BeforeClass
    public static void setUp() throws Exception {
        TestDB.reset();
        // the mail threads of WebShare.init must not work on this test's data
        WebShare.docPublishMail.setEnabled(false);
        // Interrupts the expired and delete notification threads already running and waits up to 5
        // seconds for each, so only threads a test starts itself touch the fixture.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DocExpiredNotification || t instanceof DocDeleteNotification) {
                t.interrupt();
                t.join(5000);
            }
        }
        // Registrations: user 11 on category 3 with subject S11, user 12 on category 2 including
        // sub-categories and user 13 on category 2 without them. Users 17, 18 and 1 are on
        // category 3. User 14 is on document 1 with threshold 50, user 16 on document 3 with
        // threshold 1, and user 15 has two search queries. Users 11 to 17 are in group 5 and user
        // 18 is not.
        sql("UPDATE SYSPARAMETERS SET VALUESTRING = 'localhost:3125' WHERE NAME = 'MailServer'",
            "INSERT INTO CATEGORIES (CATEGORYID, NAME, PARENTCATEGORYID) VALUES (2, 'Docs', 1), (3, 'Sub', 2)",
            "INSERT INTO ACLENTRIES (CATEGORYID, ACLTYPE, ACCESSORID) VALUES (3, 'group', 5)",
            "INSERT INTO USERGROUPS (GROUPID, NAME) VALUES (5, 'Readers')",
            "INSERT INTO GROUPUSERS (GROUPID, USERID) VALUES (5, 11), (5, 12), (5, 13), (5, 14), (5, 15), (5, 16), (5, 17)",
            "INSERT INTO USERREGISTEREDCATEGORIES VALUES (11, 3, 'S11', 0), (12, 2, NULL, 1), (13, 2, NULL, 0), (17, 3, NULL, 0), "
                + "(18, 3, NULL, 0), (1, 3, NULL, 0)",
            "INSERT INTO USERREGISTEREDDOCUMENTS VALUES (14, 1, NULL, 50), (16, 3, NULL, 1)",
            "INSERT INTO USERREGSEARCHQUERIES VALUES (1, 1, 15, '(machines)', 'Q'), (2, 1, 15, 'docTypeName:(txt)', 'Q')");
        // Creates users 11 to 18. Only user 17 has messaging disabled, and only user 11 gets HTML
        // mail.
        for (int id = 11; id <= 18; id++) {
            sql("INSERT INTO USERS (USERID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL, MESSAGINGENABLED, ENABLEHTMLNOTIFICATION) VALUES ("
                + id + ", 'u" + id + "', 'x', 'F', 'L" + id + "', 'user" + id + "@localhost', " + (id == 17 ? 0 : 1) + ", " + (id == 11 ? 1 : 0) + ")");
        }
        insert(1, 11, "NULL", "NULL", "The machines for the customer deliver the contract goods.");
        // Document 2 is published by user 1 as a new version of document 1 (PREDOCID 1).
        insert(2, 1, "1", "NULL", "The machines for the customer deliver the contract goods and the payment.");
        insert(3, 11, "NULL", "NULL", "A report on machines and their payment.");
        insert(5, 11, "NULL", "DATEADD('DAY', -1, CURRENT_TIMESTAMP)", "The tractor engine was repaired.");
        insert(6, 12, "NULL", "DATEADD('DAY', -40, CURRENT_TIMESTAMP)", "Old minutes.");
        insert(7, 12, "NULL", "DATEADD('DAY', -10, CURRENT_TIMESTAMP)", "Newer minutes.");
        // Documents 6 and 7 get FLAG 2, the value the expiry test later expects for an expired
        // document, and document 6 loses its title.
        sql("UPDATE DOCUMENTS SET FLAG = 2 WHERE DOCUMENTID IN (6, 7)", "UPDATE DOCUMENTS SET TITLE = NULL WHERE DOCUMENTID = 6");
        // The index is built after all documents exist, so the query registrations and term
        // vectors can find them.
        Search.init(new File(tmp.getRoot(), "index").getPath(), true);
        greenMail.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        greenMail.stop();
        // Removes the INDEX_SYNCHRONIZATION job from the scheduler so it does not keep running
        // after this class.
        WebShare.scheduler.deleteJob("INDEX_SYNCHRONIZATION", "DEFAULT");
    }

    @Before
    public void purge() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * Runs all statements on one connection and commits them together.
     */
    static void sql(String... statements) throws Exception {
        Connection conn = WebShare.database.getConnection();
        for (int i = 0; i < statements.length; i++) {
            conn.createStatement().execute(statements[i]);
        }
        conn.commit();
        conn.close();
    }

    /** a document of category 3, its text as TDF and as content in the document store */
    static void insert(int id, int publisher, String preDocId, String expires, String text) throws Exception {
        // The text is stored twice: as a one-element TDF under additional format 10 and as the raw
        // content that ARCHIVEID points to. The document is also linked to category 3.
        String tdf = TdfElement.toTdf(Arrays.asList(new TdfElement[] {new TdfElement(text, 1, false, false)}));
        Integer tdfId = WebShare.archive.store(new ByteArrayInputStream(tdf.getBytes("UTF-8")));
        Integer contentId = WebShare.archive.store(new ByteArrayInputStream(text.getBytes("UTF-8")));
        sql("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, CATEGORYID, PUBLISHERID, FLAG, DOCTYPEID, TITLE, PUBLISHED, EXPIRES, PREDOCID, ARCHIVEID) "
            + "VALUES (" + id + ", 'doc" + id + "', 3, " + publisher + ", 1, 1, 'Title " + id + "', CURRENT_TIMESTAMP, " + expires + ", "
            + preDocId + ", " + contentId + ")",
            "INSERT INTO ADDITIONALDOCUMENTFORMATS VALUES (" + id + ", 10, " + tdfId + ")",
            "INSERT INTO CATEGORYDOCUMENTS VALUES (3, " + id + ")");
    }

    /**
     * Keys each message by its first recipient. A later mail to the same address replaces an
     * earlier one, so each test expects at most one mail per user.
     */
    static Map mailsByUser() throws Exception {
        Map mails = new HashMap();
        MimeMessage[] messages = greenMail.getReceivedMessages();
        for (int i = 0; i < messages.length; i++) {
            mails.put(messages[i].getAllRecipients()[0].toString(), messages[i]);
        }
        return mails;
    }

    static String column(String sql) throws Exception {
        Connection conn = WebShare.database.getConnection();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        StringBuffer values = new StringBuffer();
        while (rs.next()) {
            values.append(values.length() > 0 ? "," : "").append(rs.getString(1));
        }
        conn.close();
        return values.toString();
    }

    @Test
    public void newDocumentIsMailedToItsRegisteredReaders() throws Exception {
        MailManager manager = MailManager.getMailManager();
        // Five users get a row: 11 by category 3, 12 through category 2 with sub-categories, 14 by
        // the earlier version 1, 15 by query 1 and 16 by the related document 3. Users 13, 17, 18
        // and 1 are registered too but get no row.
        assertEquals(5, manager.populateUserDocMails(VKCDocumentSerializer.retrieveDocument(new Integer(2))));
        // by category, by parent with sub-categories, by an earlier version, by query, by related document
        assertEquals("11::,12::,14::1,15:1:,16::3", column(
            "SELECT CONCAT(USERID, ':', QUERYID, ':', RELDOCID) FROM USERDOCMAILS ORDER BY USERID"));
        // A second call for the same document adds no rows.
        assertEquals(0, manager.populateUserDocMails(VKCDocumentSerializer.retrieveDocument(new Integer(2))));

        DocPublishNotification publish = new DocPublishNotification();
        publish.start();
        assertTrue(greenMail.waitForIncomingEmail(10000, 5));
        publish.setEnabled(false);
        // Polls up to 50 times 100 ms until every USERDOCMAILS row reads PROCESSED 1.
        for (int i = 0; i < 50 && !"1".equals(column("SELECT DISTINCT PROCESSED FROM USERDOCMAILS")); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", column("SELECT DISTINCT PROCESSED FROM USERDOCMAILS"));
        Map mails = mailsByUser();
        MimeMessage html = (MimeMessage) mails.get("user11@localhost");
        // The registration subject S11 prefixes the subject, and each new title appears in angle
        // brackets.
        assertEquals("S11 New documents: <Title 2>", html.getSubject());
        assertTrue(GreenMailUtil.getBody(html).indexOf("<a href=\"http://localhost:8080/sysLink.do?linkType=categoryLink&objectId=3\">root/Docs/Sub</a>") > 0);
        String body = GreenMailUtil.getBody((MimeMessage) mails.get("user15@localhost"));
        assertTrue(body, body.indexOf("Category: root/Docs/Sub") > 0 && body.indexOf("Search text: machines") > 0
            && body.indexOf("Document type: txt") > 0);
        assertTrue(GreenMailUtil.getBody((MimeMessage) mails.get("user16@localhost")).indexOf("to your document doc3") > 0);
    }

    @Test
    public void eachMailOfAUserMarksOnlyItsOwnEntries() throws Exception {
        // subjects A (three titles), B (its mail is refused) and C (a document with and one without a category)
        sql("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, PUBLISHERID, FLAG, DOCTYPEID, TITLE, PUBLISHED) VALUES (8, 'doc8', 11, 1, 1, 'Title 8', CURRENT_TIMESTAMP)",
            "DELETE FROM USERDOCMAILS", "INSERT INTO USERDOCMAILS (UDMID, USERID, DOCUMENTID, SENDON, SUBJECTFORNOTIFICATION) VALUES (91, 13, 1, CURRENT_TIMESTAMP, 'A'), "
            + "(92, 13, 2, CURRENT_TIMESTAMP, 'A'), (93, 13, 3, CURRENT_TIMESTAMP, 'A'), (94, 13, 1, CURRENT_TIMESTAMP, 'B'), "
            + "(95, 13, 3, CURRENT_TIMESTAMP, 'C'), (96, 13, 8, CURRENT_TIMESTAMP, 'C')");
        // Replaces mailUtils after the normal init, so every mail whose subject starts with B
        // fails to send while all other mails go through.
        DocPublishNotification publish = new DocPublishNotification() {
            public boolean init() throws DBException {
                super.init();
                mailUtils = new MailUtils(null) {
                    public void sendSMTPMail(String from, String to, String subject, String ascii, String html, Collection files, String[] names,
                            String server, String user, String password) throws Exception {
                        if (subject.startsWith("B")) throw new Exception("refused");
                        super.sendSMTPMail(from, to, subject, ascii, html, files, names, server, user, password);
                    }
                };
                return true;
            }
        };
        publish.start();
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
        publish.setEnabled(false);
        // Five of the six rows must be processed; the loop gives them up to 5 seconds.
        for (int i = 0; i < 50 && !"5".equals(column("SELECT COUNT(*) FROM USERDOCMAILS WHERE PROCESSED = 1")); i++) {
            Thread.sleep(100);
        }
        // Only row 94, the entry of the refused B mail, stays unprocessed, so a failure does not
        // mark the rows of the other mails.
        assertEquals("94", column("SELECT UDMID FROM USERDOCMAILS WHERE PROCESSED = 0"));
        sql("DELETE FROM USERDOCMAILS");
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Two mails arrive, A and C, in no fixed order.
        MimeMessage c = mails[mails[0].getSubject().startsWith("C") ? 0 : 1];
        assertEquals("C New documents: <Title 3> <Title 8>", c.getSubject());
        String body = GreenMailUtil.getBody(c);
        // The category path appears exactly once because document 8 has no category and so adds
        // none.
        assertEquals(body, body.indexOf("root/Docs/Sub"), body.lastIndexOf("root/Docs/Sub"));
    }

    @Test
    public void disabledMailThreadsStopWhenInterrupted() throws Exception {
        // With mail disabled, the threads must still end when they are interrupted; the finally
        // block re-enables mail for the other tests.
        sql("UPDATE SYSPARAMETERS SET VALUESTRING = '0' WHERE NAME = 'EnableMail'");
        try {
            Thread[] threads = { new DocExpiredNotification("00:00:00"), new DocDeleteNotification("00:00:00") };
            for (int i = 0; i < threads.length; i++) {
                threads[i].start();
                // until it sleeps in its own loop
                for (StackTraceElement[] s = threads[i].getStackTrace(); s.length < 2 || !"run".equals(s[1].getMethodName()); s = threads[i].getStackTrace()) {
                    Thread.sleep(10);
                }
                threads[i].interrupt();
                threads[i].join(5000);
                assertFalse(threads[i].isAlive());
            }
        } finally {
            sql("UPDATE SYSPARAMETERS SET VALUESTRING = '1' WHERE NAME = 'EnableMail'");
        }
    }

    @Test
    public void expiredDocumentIsFlaggedTakenFromTheIndexAndMailedToItsPublisher() throws Exception {
        // document 9 cannot be flagged: its category does not exist
        sql("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, PUBLISHERID, FLAG, DOCTYPEID, TITLE, PUBLISHED, EXPIRES) VALUES "
            + "(9, 'doc9', 11, 1, 1, 'Title 9', CURRENT_TIMESTAMP, DATEADD('DAY', -1, CURRENT_TIMESTAMP))", "INSERT INTO CATEGORYDOCUMENTS VALUES (99, 9)");
        DocExpiredNotification expired = new DocExpiredNotification("00:00:00");
        expired.start();
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        expired.interrupt();
        expired.join(5000);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("user11@localhost", mail.getAllRecipients()[0].toString());
        // Only document 5 is mailed. Documents 6 and 7 are already flagged 2, and documents 1 to 3
        // have no EXPIRES.
        assertEquals("Expired documents: <Title 5>", mail.getSubject());
        assertEquals("2", column("SELECT FLAG FROM DOCUMENTS WHERE DOCUMENTID = 5"));
        // A null term vector means document 5 has been removed from the index.
        assertNull(Search.getTermFreqVector(new Integer(5)));
        Search.searchFinished();
        String keywords = column("SELECT k.TERM FROM CATEGORYKEYWORDS c JOIN KEYWORDS k ON k.KEYWORDID = c.KEYWORDID "
            + "WHERE c.CATEGORYID = 3 ORDER BY c.POSITION");
        // The category keywords are rebuilt without document 5: the stem "machin" from the other
        // documents stays, while "tractor" from document 5 is gone.
        assertTrue(keywords, keywords.indexOf("machin") >= 0 && keywords.indexOf("tractor") < 0);
    }

    @Test
    public void documentExpiredLongerThanThePeriodIsDeletedAndSentToItsPublisher() throws Exception {
        // Document 6 expired 40 days ago and is deleted. Document 7 expired 10 days ago and must
        // survive.
        DocDeleteNotification delete = new DocDeleteNotification("00:00:00");
        delete.start();
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        delete.interrupt();
        delete.join(5000);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("user12@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("Deleted documents:", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        String text = (String) parts.getBodyPart(0).getContent();
        // The listing line is a space and "(doc6)" because document 6 has no title; the document
        // itself is attached as part 1.
        assertTrue(text, Pattern.compile("(?m)^ \\(doc6\\)$").matcher(text).find());
        assertEquals("doc6", parts.getBodyPart(1).getFileName());
        assertEquals("7", column("SELECT DOCUMENTID FROM DOCUMENTS WHERE DOCUMENTID IN (6, 7)"));
        assertEquals("", column("SELECT DOCUMENTID FROM CATEGORYDOCUMENTS WHERE DOCUMENTID = 6"));
        // Deletion also removes the stored file under attachments.
        assertFalse(new File(WebShare.VKC_ROOT_PATH, "attachments/doc6").exists());
    }
}
