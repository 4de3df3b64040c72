/*
 * Saves system parameters through /systemParameters.do as admin and checks the stored values with
 * direct SQL. value reads one VALUESTRING by context and name, and row cuts one parameter's table
 * row out of a page so each error message is checked beside its own parameter.
 */
package vkc.administration;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import vkc.WebClient;

public class SystemParametersIT {

    private static final String PAGE = "/systemParameters.do";

    private static String value(String context, String name) throws Exception {
        Connection db = WebClient.database();
        try {
            ResultSet rs = db.createStatement().executeQuery("SELECT VALUESTRING FROM SYSPARAMETERS WHERE CONTEXT = '"
                    + context + "' AND NAME = '" + name + "'");
            rs.next();
            return rs.getString(1);
        } finally {
            db.close();
        }
    }

    /** @return the table row of the parameter */
    private static String row(String page, String name) {
        // The row runs from its first cell to the next </tr>. A name that is not on the page gives
        // start -1, and substring then throws.
        int start = page.indexOf("<tr><td>" + name + "</td>");
        return page.substring(start, page.indexOf("</tr>", start));
    }

    @Test
    public void adminSavesParametersButNoReadOnlyOne() throws Exception {
        WebClient user = new WebClient();
        user.login("user", "user");
        assertTrue(user.get(PAGE).indexOf("Access denied") >= 0);

        WebClient web = new WebClient();
        web.login("admin", "admin");
        String page = web.get(PAGE + "?selectedContext=MAIL");
        // MailPassword, at index 3 of the MAIL context, is rendered as a password input.
        assertTrue(page, page.indexOf("type=\"password\" name=\"parameter[3].valuestring\"") >= 0);
        try {
            page = web.post(PAGE, new String[] {"selectedContext", "MAIL", "action.save", "Save",
                    "parameter[0].name", "MailUsername", "parameter[0].valuestring", " mailer ",
                    "parameter[1].name", "MailPassword", "parameter[1].valuestring", "secret"});
            // The username " mailer " is stored and shown trimmed to "mailer".
            assertTrue(page, page.indexOf("value=\"mailer\"") >= 0);
            assertEquals("mailer", value("MAIL", "MailUsername"));
            assertEquals("secret", value("MAIL", "MailPassword"));

            page = web.post(PAGE, new String[] {"selectedContext", "LOGIN", "action.save", "Save",
                    "parameter[0].name", "MaxAllowedUsers", "parameter[0].valuestring", "77"});
            // MaxAllowedUsers is read-only: the posted 77 is ignored, the page shows it as a
            // readonly span, and the database keeps 0.
            assertTrue(page, page.indexOf("<span class=\"readonly\">0</span>") >= 0);
            assertEquals("0", value("LOGIN", "MaxAllowedUsers"));

            // the save is logged to the info log, which the file view shows
            page = web.get(PAGE + "?selectedContext=LOGGING&action.show.file=1&selectedParamterId=5");
            // The log line must appear after the opening <pre of the file view, not elsewhere on
            // the page.
            assertTrue(page, page.indexOf("admin saved the system parameters of MAIL") > page.indexOf("<pre"));
        } finally {
            // Clears both mail parameters even when an assertion fails.
            WebClient.database().createStatement().execute(
                    "UPDATE SYSPARAMETERS SET VALUESTRING = '' WHERE NAME IN ('MailUsername', 'MailPassword')");
        }
    }

    @Test
    public void invalidValuesShowTheirMessagesAndNothingIsSaved() throws Exception {
        StringBuffer tooLong = new StringBuffer();
        // The loop runs 1001 times, one character over the 1000-character limit.
        for (int i = 0; i <= 1000; i++) tooLong.append('x');
        WebClient web = new WebClient();
        web.login("admin", "admin");
        String page = web.post(PAGE, new String[] {"selectedContext", "LOGGING", "action.save", "Save",
                "parameter[0].name", "LogToConsole", "parameter[0].valuestring", "1",
                "parameter[1].name", "MaxLogFileCount", "parameter[1].valuestring", "many",
                "parameter[2].name", "ErrorLogFile", "parameter[2].valuestring", " ",
                "parameter[3].name", "TimestampFormat", "parameter[3].valuestring", tooLong.toString()});
        // A non-numeric count, a blank file name and an overlong format each give their own
        // message in their own row.
        assertTrue(page, row(page, "MaxLogFileCount").indexOf("The value of MaxLogFileCount must be a whole number.") >= 0);
        assertTrue(row(page, "ErrorLogFile").indexOf("The value of ErrorLogFile must not be empty.") >= 0);
        assertTrue(row(page, "TimestampFormat").indexOf("The value of TimestampFormat may be at most 1000 characters long.") >= 0);
        // LogToConsole was valid, yet it stays 0, so one invalid value keeps the whole context
        // from being saved.
        assertEquals("0", value("LOGGING", "LogToConsole"));
        assertEquals("1", value("LOGGING", "MaxLogFileCount"));
        assertEquals("target/logs/error.log", value("LOGGING", "ErrorLogFile"));
    }
}
