/*
 * Drives the messenger profile page over HTTP with WebClient. It first checks that a guest is
 * refused. It then takes a user through one session: the page shows the stored registrations,
 * rejects bad thresholds and bad search queries, accepts a query and saves the profile. The saved
 * rows are read straight from the database, and a second login proves the page rebuilds the
 * profile from those rows. The params helper supplies the fixed part of every post, so each step
 * adds only its button and query fields.
 */
package vkc.messenger;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import vkc.WebClient;

public class EditMessengerIT {

    /**
     * Every request goes to this single action; the pressed button, sent as an action.* parameter,
     * selects what it does.
     */
    private static final String PAGE = "/editMessenger.do";

    /** the profile as the page posts it, with the threshold of document 100 */
    private static String[] params(String threshold, String[] more) {
        // The fields alternate name and value. The keywords value mixes CRLF line ends, an empty
        // line and a padded " Mango ", which the save later turns into "apple\nMango\nzebra". The
        // extra pairs in more go after these base fields.
        List params = new ArrayList(Arrays.asList(new String[] {"selectedCategoryIds", "1", "selectedSubDirIds", "1",
            "dynaValue(categorySubjectId_1)", "news", "selectedDocumentIds", "100", "dynaValue(thresholdId_100)", threshold,
            "dynaValue(documentSubjectId_100)", "", "keywordsString", "zebra\r\napple\r\n\r\n Mango ", "selectedMessagingTimePeriod", "60",
            "uniqueId", "1"}));
        params.addAll(Arrays.asList(more));
        return (String[]) params.toArray(new String[0]);
    }

    /**
     * Returns the first column of every row joined by commas, or "" when there is no row.
     */
    private static String value(String sql) throws Exception {
        Connection db = WebClient.database();
        try {
            ResultSet rs = db.createStatement().executeQuery(sql);
            StringBuffer values = new StringBuffer();
            while (rs.next()) {
                values.append(values.length() > 0 ? "," : "").append(rs.getString(1));
            }
            return values.toString();
        } finally {
            db.close();
        }
    }

    @Test
    public void guestIsDenied() throws Exception {
        WebClient web = new WebClient();
        web.login("guest", "guest");
        assertTrue(web.get(PAGE + "?initialize=1").indexOf("Access denied") >= 0);
    }

    @Test
    public void profileIsCheckedSavedAndShownAgainAfterLogIn() throws Exception {
        Connection db = WebClient.database();
        // Document 100 and user 2's registrations for category 1 (subject "news") and for document
        // 100 (threshold 50) are what the initialized page must show.
        db.createStatement().execute("INSERT INTO DOCUMENTS (DOCUMENTID, NAME) VALUES (100, 'contract.pdf')");
        db.createStatement().execute("INSERT INTO USERREGISTEREDCATEGORIES VALUES (2, 1, 'news', 0)");
        db.createStatement().execute("INSERT INTO USERREGISTEREDDOCUMENTS VALUES (2, 100, NULL, 50)");
        db.close();
        WebClient web = new WebClient();
        web.login("user", "user");
        String page = web.get(PAGE + "?initialize=1");
        assertTrue(page, page.indexOf("contract.pdf") > 0 && page.indexOf("name=\"dynaValue(thresholdId_100)\" value=\"50\"") > 0
            && page.indexOf("value=\"news\"") > 0);

        // Each pair is a threshold to post and a fragment of the validation message the page must
        // then contain.
        String[][] errors = {{"0", "greater than 0"}, {"101", "at most 100"}, {"abc", "whole number"}};
        for (int i = 0; i < errors.length; i++) {
            page = web.post(PAGE, params(errors[i][0], new String[] {"action.save.messenger", "Save"}));
            assertTrue(errors[i][1], page.indexOf(errors[i][1]) > 0);
        }

        page = web.post(PAGE, params("70", new String[] {"action.create.searchquery", "New"}));
        // Query id -1 marks a query that has not been saved yet.
        assertTrue(page.indexOf("name=\"query.queryId\" value=\"-1\"") > 0);
        // Each row holds the search text, the from date, the until date and the expected error.
        // The page must still show the query form afterwards.
        String[][] queries = {{"x", "abc", "", "creation dates as"}, {"x", "2024-02-01", "2024-01-01", "must not lie after"},
            {"contract AND (", "", "", "no valid query"}};
        for (int i = 0; i < queries.length; i++) {
            page = web.post(PAGE, params("70", new String[] {"query.queryId", "-1", "query.searchForText", queries[i][0],
                "query.searchForCreationDateFrom", queries[i][1], "query.searchForCreationDateUntil", queries[i][2],
                "action.save.searchquery", "Apply"}));
            assertTrue(queries[i][3], page.indexOf(queries[i][3]) > 0 && page.indexOf("name=\"query.searchForText\"") > 0);
        }
        page = web.post(PAGE, params("70", new String[] {"query.queryId", "-1", "query.searchForText", "contract",
            "selectedCategoryId", "1", "action.change.category", "Change"}));
        assertTrue(page.indexOf("name=\"query.selectedCategoryId\" value=\"1\"") > 0);
        // The until date is posted as 31.12.2024 and later shown as 2024-12-31, so both date forms
        // are accepted.
        page = web.post(PAGE, params("70", new String[] {"query.queryId", "-1", "query.searchForText", "contract",
            "query.selectedCategoryId", "1", "query.searchForCreationDateFrom", "2024-01-01",
            "query.searchForCreationDateUntil", "31.12.2024", "action.save.searchquery", "Apply"}));
        // After a valid Apply the page goes back to the profile and holds the query in a hidden
        // dynaValue(queryId_-1) field. The captured value is posted back on save.
        Matcher query = Pattern.compile("name=\"dynaValue\\(queryId_-1\\)\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, query.find() && page.indexOf("name=\"action.save.messenger\"") > 0);

        // Saves the profile with the new query selected under subject Q and threshold 70.
        page = web.post(PAGE, params("70", new String[] {"queryIds", "-1", "selectedQueryIds", "-1", "dynaValue(queryId_-1)",
            query.group(1), "dynaValue(querySubjectId_-1)", "Q", "action.save.messenger", "Save"}));
        // The keywords come back trimmed, without the empty line and ordered as apple, Mango,
        // zebra, which is alphabetical ignoring case.
        assertTrue(page, page.indexOf(">apple\nMango\nzebra</textarea>") > 0);
        assertEquals("1,news,1", value("SELECT CONCAT_WS(',', CATEGORYID, SUBJECTFORNOTIFICATION, INCLSUBDIRS) FROM USERREGISTEREDCATEGORIES WHERE USERID = 2"));
        assertEquals("70", value("SELECT THRESHOLD FROM USERREGISTEREDDOCUMENTS WHERE USERID = 2"));
        // MESSAGINGENABLED is 0 because no messagingEnabled field is posted; the period 60 comes
        // from the base params.
        assertEquals("0,60", value("SELECT CONCAT_WS(',', MESSAGINGENABLED, MESSAGINGTIMEPERIOD) FROM USERS WHERE USERID = 2"));
        assertEquals("3", value("SELECT COUNT(*) FROM USERREGSEARCHQUERIES WHERE USERID = 2 AND SUBJECTFORNOTIFICATION = 'Q'"));

        // A new client starts a new session, so whatever the page shows now must come from the
        // database.
        web = new WebClient();
        web.login("user", "user");
        page = web.get(PAGE + "?initialize=1");
        // The saved query is listed as its text, date range and category id: "contract 2024-01-01
        // - 2024-12-31 1".
        assertTrue(page, page.indexOf(">apple\nMango\nzebra</textarea>") > 0 && page.indexOf("value=\"70\"") > 0
            && page.indexOf("contract 2024-01-01 - 2024-12-31 1") > 0 && page.indexOf("value=\"60\" selected") > 0
            && page.indexOf("name=\"messagingEnabled\">") > 0);
        page = web.post(PAGE, params("70", new String[] {"action.create.searchquery", "New"}));
        // Back leaves the query form without applying the query, returning to the profile form.
        page = web.post(PAGE, params("70", new String[] {"query.queryId", "-1", "action.back.searchquery", "Back"}));
        assertTrue(page.indexOf("name=\"action.save.messenger\"") > 0 && page.indexOf("query.searchForText") < 0);
    }
}
