/*
 * Builds a Lucene index from a freshly reset test database and checks the static Search facade
 * against it. The class setup inserts categories, access entries, a group membership and documents
 * whose text is stored in the archive, then calls Search.init with true to index them all. The
 * tests query with date, type, category, id and access-count filters, look up related documents
 * and check query syntax. They follow the per-term weights in Search.idFreqBase through a
 * document's save, re-save and delete, and through the scheduled jobs that optimize the index and
 * write the KeyBase file. Every search or term-vector read must be paired with
 * Search.searchFinished, which the ids(Hits) helper does in a finally block.
 */
package vkc.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Sort;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.map.OpenIntDoubleHashMap;
import vkc.TestDB;
import vkc.converter.TdfElement;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCKeyword;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.view.WebShare;

public class SearchTest {

    /**
     * A class rule, so one folder holds the index for all tests and is removed only after the last
     * one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so that later tests can open an IndexReader on the same directory and call Search.init
     * on it again.
     */
    static String indexDir;
    /**
     * Id 1 with admin privileges; the plain user has id 2, which the access rows in the setup
     * refer to.
     */
    static VKCUser admin = user(1, true);
    static VKCUser user = user(2, false);

    static VKCUser user(int id, boolean admin) {
        VKCUser u = new VKCUser();
        u.setUserId(new Integer(id));
        u.setAdminPrivileges(admin);
        return u;
    }

    /** Categories 2 (user may read), 3 (admin only), 4 below 2 (read by the user's group); documents 1-4, 9 without text. */
    @BeforeClass
    public static void indexDocuments() throws Exception {
        // Resets the database so that the ids inserted below do not clash with earlier rows.
        TestDB.reset();
        // Category 4 has parent 2, so a category filter on 2 also finds what lies in 4.
        sql("INSERT INTO CATEGORIES (CATEGORYID, NAME, PARENTCATEGORYID) VALUES (2, 'Verträge', 1), (3, 'Interno', 1), (4, 'Sub', 2)");
        // User 2 gets a direct entry only on category 2; on category 4 the entry is for group 7,
        // and the next statement puts user 2 into that group.
        sql("INSERT INTO ACLENTRIES (CATEGORYID, ACLTYPE, ACCESSORID) VALUES (2, 'user', 2), (4, 'group', 7)");
        sql("INSERT INTO GROUPUSERS (GROUPID, USERID) VALUES (7, 2)");
        // Each document sets id, category, type id, publishing day, access count and text;
        // documents 2 to 4 share type 2, and documents 1 and 4 are the only ones with non-zero
        // values in other columns used by the filters below.
        insert(1, 2, 4, "2020-01-10", 0, "Der Vertrag über die Lieferung der Maschinen ist mit dem Kunden geschlossen. "
            + "Der Vertrag gilt ab Januar, der Vertrag ist gültig und die Zahlung folgt nach der Lieferung.");
        insert(2, 2, 2, "2021-06-01", 0, "The contract for the delivery of the machines is signed with the customer. "
            + "The contract starts in January and the payment follows the delivery.");
        insert(3, 3, 2, "2022-03-01", 0, "El informe anual de la empresa muestra que las ventas crecieron en el último año "
            + "y que los beneficios son mayores.");
        insert(4, 4, 2, "2022-05-01", 5, "The delivery of the machines to the customer was late because the truck broke down.");
        // No row in ADDITIONALDOCUMENTFORMATS points to this document, so it is indexed without
        // text but still counts in getNumDocs.
        sql("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, CATEGORYID, PUBLISHERID, FLAG, DOCTYPEID) VALUES (9, 'empty', 3, 1, 1, 2)");
        indexDir = new File(tmp.getRoot(), "index").getPath();
        Search.init(indexDir, true);
    }

    /** no key base save may log into the files of a later test */
    @AfterClass
    public static void stopSynchronization() throws Exception {
        WebShare.scheduler.deleteJob("INDEX_SYNCHRONIZATION", "DEFAULT");
    }

    /**
     * Every statement uses its own connection and commits before closing, so the rows are visible
     * to the connections that the indexing code opens.
     */
    static void sql(String sql) throws Exception {
        Connection conn = WebShare.database.getConnection();
        Statement stmt = conn.createStatement();
        stmt.execute(sql);
        conn.commit();
        stmt.close();
        conn.close();
    }

    static void insert(int id, int category, int type, String published, int accessCount, String text) throws Exception {
        // The text becomes a single TdfElement, is serialized to TDF and stored in the archive as
        // UTF-8, and the archive id returned is linked to the document in
        // ADDITIONALDOCUMENTFORMATS under format id 10.
        String tdf = TdfElement.toTdf(Arrays.asList(new TdfElement[] {new TdfElement(text, 1, false, false)}));
        Integer archiveId = WebShare.archive.store(new ByteArrayInputStream(tdf.getBytes("UTF-8")));
        // The day gets a time of 10:00:00 appended; publisher and flag are 1 for every test
        // document.
        sql("INSERT INTO DOCUMENTS (DOCUMENTID, NAME, CATEGORYID, PUBLISHERID, FLAG, DOCTYPEID, TITLE, PUBLISHED, ACCESSCOUNT) VALUES ("
            + id + ", 'doc" + id + "', " + category + ", 1, 1, " + type + ", 'Title " + id + "', '" + published + " 10:00:00', " + accessCount + ")");
        sql("INSERT INTO ADDITIONALDOCUMENTFORMATS VALUES (" + id + ", 10, " + archiveId + ")");
    }

    /**
     * Collects document ids from SearchResultEntry objects, the element type of the collection
     * that whatsRelated returns.
     */
    static Set ids(Collection entries) {
        Set ids = new HashSet();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            ids.add(((SearchResultEntry) it.next()).getDocumentId());
        }
        return ids;
    }

    /**
     * A null Hits gives an empty set, and the finally block releases the searcher even if reading
     * a hit fails.
     */
    static Set ids(Hits hits) throws Exception {
        Set ids = new HashSet();
        try {
            for (int i = 0; hits != null && i < hits.length(); i++) {
                ids.add(new Integer(hits.doc(i).get("documentId")));
            }
        } finally {
            Search.searchFinished();
        }
        return ids;
    }

    static Set set(int[] values) {
        Set set = new HashSet();
        for (int i = 0; i < values.length; i++) {
            set.add(new Integer(values[i]));
        }
        return set;
    }

    @Test
    public void rebuildIndexGivesLanguagesAndSearchFindsReadableDocuments() throws Exception {
        // Five documents: 1 to 4 and the text-less document 9.
        assertEquals(5, Search.getNumDocs());
        Connection conn = WebShare.database.getConnection();
        // Document 5 is left out because another test inserts it; in id order this gives 1, 2, 3,
        // 4, 9, and the expected language ids are 1 for the German text, 3 for the English ones, 2
        // for the Spanish one and 0 for the document without text.
        ResultSet rs = conn.createStatement().executeQuery("SELECT LANGPACKID FROM DOCUMENTS WHERE DOCUMENTID <> 5 ORDER BY DOCUMENTID");
        List langs = new ArrayList();
        while (rs.next()) {
            langs.add(new Integer(rs.getInt(1)));
        }
        conn.close();
        assertEquals(Arrays.asList(new Integer[] {new Integer(1), new Integer(3), new Integer(2), new Integer(3), new Integer(0)}), langs);
        // Document 1 holds the German "Maschinen" and does not match the English term.
        assertEquals(set(new int[] {2, 4}), ids(Search.search("machines", null, null, null, admin, null)));
        assertEquals(set(new int[] {1}), ids(Search.search("Verträge", null, null, null, admin, null)));
        // With "*" as type, the admin sees document 3 in category 3, while the user, who has no
        // entry on category 3, does not.
        assertEquals(set(new int[] {2, 3, 4}), ids(Search.search("delivery OR informe", null, null, "*", admin, null)));
        assertEquals(set(new int[] {2, 4}), ids(Search.search("delivery OR informe", null, null, "*", user, null)));
    }

    @Test
    public void searchFiltersByDateTypeCategoryDocumentIdsAndAccessCount() throws Exception {
        String query = "maschinen OR machines OR informe";
        // The date range from 2021-01-01 to 2022-04-01 keeps documents 2 (2021-06-01) and 3
        // (2022-03-01) and drops document 4 (2022-05-01), which also has type 2.
        assertEquals(set(new int[] {2, 3}), ids(Search.search(query, Timestamp.valueOf("2021-01-01 00:00:00"),
            Timestamp.valueOf("2022-04-01 00:00:00"), "pdf", admin, null, null, null, new Sort())));
        assertEquals(set(new int[] {1}), ids(Search.search(query, null, null, "HTML", admin, null, null, null, new Sort())));
        // Category 2 also yields document 4 from subcategory 4, which the user may read through
        // group 7.
        assertEquals(set(new int[] {1, 2, 4}), ids(Search.search(query, null, null, "*", user, new Integer(2), null, null, new Sort())));
        assertEquals(set(new int[] {4}), ids(Search.search(query, null, null, "*", user, new Integer(4), null, null, new Sort())));
        // With no user, document ids 3 and 5 plus access count 0 give only document 3.
        assertEquals(set(new int[] {3}), ids(Search.search(query, null, null, "*", null, null, set(new int[] {3, 5}), new Integer(0), new Sort())));
        // Document 4 is the only one inserted with access count 5.
        assertEquals(set(new int[] {4}), ids(Search.search(query, null, null, "*", null, null, null, new Integer(5), new Sort())));
        // The user has no access to category 3, so the search yields an empty set, or null hits,
        // which ids turns into an empty set.
        assertEquals(Collections.EMPTY_SET, ids(Search.search(query, null, null, "*", user, new Integer(3), null, null, new Sort())));
    }

    @Test
    public void whatsRelatedFindsDocumentsSharingTerms() throws Exception {
        // Document 2 is found itself, along with document 4, which shares words such as delivery,
        // machines and customer with it; the German and Spanish documents are not.
        Collection related = Search.whatsRelated(VKCDocumentSerializer.retrieveDocument(new Integer(2)), null, null, "*", user, null);
        assertEquals(set(new int[] {2, 4}), ids(related));
    }

    @Test
    public void parseSearchQuerySyntax() {
        assertTrue(Search.parseSearchQuerySyntax("vertrag AND title:(contract OR informe)"));
        assertTrue(Search.parseSearchQuerySyntax(" "));
        assertFalse(Search.parseSearchQuerySyntax("vertrag AND ("));
        assertFalse(Search.parseSearchQuerySyntax("title:[a TO"));
    }

    /** the key base weights of the terms */
    static double[] weights(String[] terms, int lang) {
        double[] weights = new double[terms.length];
        for (int i = 0; i < terms.length; i++) {
            int key = Search.getKeyIndex(terms[i], lang, false, 0);
            weights[i] = (key == 0) ? 0 : Search.idFreqBase.get(key);
        }
        return weights;
    }

    @Test
    public void saveTwiceAndDeleteKeepTheKeyBaseAndTheOptimizationJobRuns() throws Exception {
        // Document 5 is German text in category 2; the map is copied before the first save so that
        // the weights before the document joined the key base can be compared later.
        insert(5, 2, 4, "2023-01-01", 0, "Die Kinder spielen im Garten mit dem Ball, und der Hund bellt laut im Garten.");
        OpenIntDoubleHashMap keyBase = (OpenIntDoubleHashMap) Search.idFreqBase.copy();
        // The first save indexes document 5 and gives it language 1, raising the count to 6.
        VKCDocumentSerializer.saveDocument(VKCDocumentSerializer.retrieveDocument(new Integer(5)), true, true);
        assertEquals(new Integer(1), VKCDocumentSerializer.retrieveDocument(new Integer(5)).getLangPackId());
        assertEquals(6, Search.getNumDocs());
        TermFreqVector vector = Search.getTermFreqVector(new Integer(5));
        // The term vector read holds the shared searcher, so it is released before the next
        // search.
        Search.searchFinished();
        String[] terms = vector.getTerms();
        double[] added = weights(terms, 1);
        double[] before = new double[terms.length];
        for (int i = 0; i < terms.length; i++) {
            // Uses the same key indices as weights(), but looks them up in the snapshot taken
            // before the save.
            before[i] = keyBase.get(Search.getKeyIndex(terms[i], 1, false, 0));
        }
        // The title changes, so the second save must reindex, as the title search shows, while the
        // weights must stay as after the first save: a re-save must not add the document to the
        // key base a second time.
        sql("UPDATE DOCUMENTS SET TITLE = 'Gartenfest' WHERE DOCUMENTID = 5");
        VKCDocumentSerializer.saveDocument(VKCDocumentSerializer.retrieveDocument(new Integer(5)), true, true);
        assertEquals(set(new int[] {5}), ids(Search.search("title:gartenfest", null, null, null, admin, null)));
        assertArrayEquals(added, weights(terms, 1), 1e-9);
        VKCDocumentSerializer.deleteDocument(null, new Integer(5), true, null);
        assertEquals(5, Search.getNumDocs());
        // the document spread 1.0 over its 8 terms (Garten twice); its deletion takes that back
        assertArrayEquals(before, weights(terms, 1), 1e-9);
        for (int i = 0; i < terms.length; i++) {
            // Each term's gain equals its frequency divided by 8; Garten, with frequency 2, gains
            // 0.25.
            assertEquals(terms[i], vector.getTermFrequencies()[i] / 8.0, added[i] - before[i], 1e-9);
        }

        // After the delete the index holds a deleted document and is not optimized; the triggered
        // job is polled for up to 100 times 100 ms, that is ten seconds.
        IndexReader reader = IndexReader.open(indexDir);
        assertFalse(reader.isOptimized());
        reader.close();
        WebShare.scheduler.triggerJob("INDEX_OPTIMIZATION", "DEFAULT");
        boolean optimized = false;
        for (int i = 0; i < 100 && !optimized; i++) {
            Thread.sleep(100);
            reader = IndexReader.open(indexDir);
            optimized = reader.isOptimized();
            reader.close();
        }
        assertTrue(optimized);
    }

    @Test
    public void keyBaseIsSavedBySynchronizationAndLoadedByInit() throws Exception {
        // Language 3 is the one the English documents received in the first test, so "contract"
        // has a positive weight from document 2.
        int contract = Search.getKeyIndex("contract", 3, false, 0);
        double weight = Search.idFreqBase.get(contract);
        assertTrue(weight > 0);
        File keyBase = new File(indexDir, "KeyBase");
        // The job is triggered only if it has not yet written the file, then polled for up to ten
        // seconds.
        if (!keyBase.exists()) {
            WebShare.scheduler.triggerJob("INDEX_SYNCHRONIZATION", "DEFAULT");
        }
        for (int i = 0; i < 100 && !keyBase.exists(); i++) {
            Thread.sleep(100);
        }
        // init waits for a save in progress, so the test must not swap the map the job writes
        OpenIntDoubleHashMap inMemory = Search.idFreqBase;
        // With false, init loads the key base from the KeyBase file into a new map instead of
        // rebuilding the index; equal weights show that the file held the values.
        Search.init(indexDir, false);
        assertNotSame(inMemory, Search.idFreqBase);
        assertEquals(weight, Search.idFreqBase.get(contract), 1e-12);
    }

    @Test
    public void classifierGivesCategoryKeywordsWeightedByTheKeyBase() throws Exception {
        VKCCategory category = new VKCCategory();
        category.setCategoryId(new Integer(2));
        // Fills the category's keywords; MAX_KEYWORDS entries are expected, ordered by weight.
        WebShare.classifier.updateCategory(category);
        List terms = new ArrayList();
        for (Iterator it = category.getKeywords().iterator(); it.hasNext();) {
            terms.add(((VKCKeyword) it.next()).getTerm());
        }
        assertEquals(Classifier.MAX_KEYWORDS, terms.size());
        // "vertrag" occurs three times in document 1, more than any other term of category 2.
        assertEquals("vertrag", terms.get(0));
        // equally frequent in document 2, but "delivery" also occurs in document 4 of another category
        assertTrue(terms.indexOf("contract") < terms.indexOf("deliveri"));
        // "informe" occurs only in document 3, which lies in category 3.
        assertFalse(terms.contains("informe"));
        assertFalse(WebShare.classifier.optimizationIsRunning());
    }

    /** a search whose hits are still read when the index changes */
    static Hits hitsDuringIndexChange() throws Exception {
        // The hits are taken first; removing document 99, which no test inserts, then changes the
        // index while those hits are still unread.
        Hits hits = Search.search("machines", null, null, "*", admin, null, null, null, new Sort());
        Search.removeDocument(new Integer(99), false);
        return hits;
    }

    /** the index changed over five minutes after the shared searcher opened, and another search ends */
    @Test
    public void hitsOfARunningSearchStayReadableWhenTheSearcherIsOld() throws Exception {
        Hits hits = hitsDuringIndexChange();
        Field created = Search.class.getDeclaredField("searcherCreated");
        created.setAccessible(true);
        // Moves the recorded creation time ten minutes back, so the next search sees an old
        // searcher while the first search still holds it.
        created.set(null, new Date(System.currentTimeMillis() - 600000));
        assertEquals(set(new int[] {2, 4}), ids(Search.search("machines", null, null, null, admin, null)));
        // Reading the old hits afterwards must still work; ids also releases that first search.
        assertEquals(set(new int[] {2, 4}), ids(hits));
    }

    /** searches start and end in four threads at once; none of them is lost from the in-use count */
    @Test
    public void hitsOfARunningSearchStayReadableWhileOthersRunAtOnce() throws Exception {
        Hits hits = hitsDuringIndexChange();
        Field inUse = Search.class.getDeclaredField("searcherInUse");
        inUse.setAccessible(true);
        // The in-use count read through reflection, which includes the search still held by hits.
        Object running = inUse.get(null);
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    // Four threads each run a million start and finish pairs at once; every pair
                    // must leave the count as it was.
                    for (int j = 0; j < 1000000; j++) {
                        Search.startSearch();
                        Search.searchFinished();
                    }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) {
            threads[i].join();
        }
        assertEquals(set(new int[] {2, 4}), ids(hits));
        // ids(hits) released one more search, so the count after it is one below the value read
        // before the threads ran.
        assertEquals(running, new Integer(((Integer) inUse.get(null)).intValue() + 1));
    }
}
