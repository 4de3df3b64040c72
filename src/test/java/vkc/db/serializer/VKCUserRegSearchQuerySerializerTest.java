/*
 * Tests VKCUserRegSearchQuerySerializer on a database that is reset before each test. query builds
 * a search query whose elements are keyed by their position. The serializer stores the elements
 * and rebuilds the map on reading under keys derived from each element's text, so a query does not
 * read back with the keys it was given.
 */
package vkc.db.serializer;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import vkc.TestDB;
import vkc.db.entities.VKCSearchQuery;

public class VKCUserRegSearchQuerySerializerTest {

    private static final Integer USER = new Integer(1);

    @Before
    public void setUp() throws Exception {
        TestDB.reset();
    }

    private static VKCSearchQuery query(String subject, String[] fields) {
        VKCSearchQuery query = new VKCSearchQuery();
        HashMap elements = new HashMap();
        for (int i = 0; i < fields.length; i++)
            elements.put(String.valueOf(i), fields[i]);
        query.setQueryElements(elements);
        query.setSubjectForNotification(subject);
        return query;
    }

    @Test
    public void savesRetrievesAndDeletesQueriesOneRowAnElement() throws Exception {
        VKCSearchQuery q = query("news", new String[] {"NAME:(report)", "published:[20200101 TO 20201231]"});
        VKCUserRegSearchQuerySerializer.saveSearchQuery(q, USER);
        // saveSearchQuery sets the new id on the query passed in.
        Integer firstId = q.getQueryId();
        VKCUserRegSearchQuerySerializer.saveSearchQuery(query("other", new String[] {"contents:(x)"}), new Integer(2));

        VKCSearchQuery read = VKCUserRegSearchQuerySerializer.retrieveSearchQuery(firstId);
        assertEquals(USER, read.getUserId());
        assertEquals("news", read.getSubjectForNotification());
        // On reading, each element is keyed by its text up to and including the first bracket:
        // 'NAME:(report)' under 'NAME:(' and the date range under 'published:['.
        assertEquals("NAME:(report)", read.getQueryElements().get("NAME:("));
        assertEquals("published:[20200101 TO 20201231]", read.getQueryElements().get("published:["));

        Map all = VKCUserRegSearchQuerySerializer.retrieveAllRegisteredSearchQueries();
        assertEquals(2, all.size());
        // The second saved query takes the next id, firstId + 1, and belongs to user 2.
        assertEquals(new Integer(2), ((VKCSearchQuery) all.get(new Integer(firstId.intValue() + 1))).getUserId());
        assertEquals(1, VKCUserRegSearchQuerySerializer.retrieveSearchQueries(USER).size());

        // saving again replaces the rows under a new id
        VKCUserRegSearchQuerySerializer.saveSearchQuery(read, USER);
        // Saving an existing query replaces its rows under a fresh id, and the total stays 2.
        assertFalse(firstId.equals(read.getQueryId()));
        assertEquals(2, VKCUserRegSearchQuerySerializer.retrieveAllRegisteredSearchQueries().size());

        VKCUserRegSearchQuerySerializer.deleteSearchQuery(new Integer(2), read.getQueryId());
        // User 2 does not own this query, so nothing is deleted.
        assertEquals(2, VKCUserRegSearchQuerySerializer.retrieveAllRegisteredSearchQueries().size());
        // A null query id deletes every query of the user.
        VKCUserRegSearchQuerySerializer.deleteSearchQuery(USER, null);
        assertTrue(VKCUserRegSearchQuerySerializer.retrieveSearchQueries(USER).isEmpty());
        // An unknown id still returns a query, marked with user id -1 instead of null.
        assertEquals(-1, VKCUserRegSearchQuerySerializer.retrieveSearchQuery(read.getQueryId()).getUserId().intValue());
    }

    @Test
    public void emptyQueryOrNoUserSavesNothing() throws Exception {
        // A query without elements, or a save without a user, stores nothing; asking for the
        // queries of no user gives an empty result.
        VKCUserRegSearchQuerySerializer.saveSearchQuery(query("s", new String[0]), USER);
        VKCUserRegSearchQuerySerializer.saveSearchQuery(query("s", new String[] {"NAME:(a)"}), null);
        assertTrue(VKCUserRegSearchQuerySerializer.retrieveAllRegisteredSearchQueries().isEmpty());
        assertTrue(VKCUserRegSearchQuerySerializer.retrieveSearchQueries(null).isEmpty());
    }
}
