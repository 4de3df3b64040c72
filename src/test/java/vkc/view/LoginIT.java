/*
 * Drives the running web application through WebClient: the start page shows a login form and
 * admin logs in; a wrong password raises PWDMISMATCHCOUNT and pushes VALIDFROM into the future,
 * which locks the account; unknown users and empty fields get their own messages.
 */
package vkc.view;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

import vkc.WebClient;

public class LoginIT {

    @Test
    public void adminLogsInAndSeesStartPage() throws Exception {
        WebClient web = new WebClient();
        assertTrue(web.get("/start.do").indexOf("name=\"password\"") >= 0);
        String page = web.login("admin", "admin");
        assertTrue(page, page.indexOf("Welcome, admin.") >= 0);
    }

    @Test
    public void wrongPasswordCountsUpAndLocks() throws Exception {
        WebClient web = new WebClient();
        Connection db = WebClient.database();
        try {
            // The user is inserted directly and deleted in the finally block, so a failed
            // assertion leaves no locked account behind.
            db.createStatement().execute("INSERT INTO USERS (USERID, USERNAME, PASSWORD) VALUES (99, 'lockme', 'x')");
            String page = web.login("lockme", "wrong");
            assertTrue(page, page.indexOf("Wrong password. The account is locked until ") >= 0);
            ResultSet rs = db.createStatement().executeQuery("SELECT PWDMISMATCHCOUNT, VALIDFROM FROM USERS WHERE USERID = 99");
            rs.next();
            assertEquals(1, rs.getInt(1));
            // The lock is a VALIDFROM more than five seconds in the future.
            assertTrue(rs.getTimestamp(2).after(new Timestamp(System.currentTimeMillis() + 5000)));
            page = web.login("lockme", "wrong");
            // A second attempt while the lock lasts shows the lock message again.
            assertTrue(page.indexOf("The account is locked until ") >= 0);
        } finally {
            db.createStatement().execute("DELETE FROM USERS WHERE USERID = 99");
            db.close();
        }
    }

    @Test
    public void unknownUserAndEmptyFieldShowTheirMessages() throws Exception {
        WebClient web = new WebClient();
        assertTrue(web.login("nobody", "x").indexOf("Unknown user.") >= 0);
        assertTrue(web.login("admin", "").indexOf("Please enter user name and password.") >= 0);
    }
}
