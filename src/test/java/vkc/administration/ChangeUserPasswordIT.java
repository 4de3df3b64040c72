/*
 * Checks that an admin's password change for user 61 is mailed and takes effect. A typed password
 * is mailed as plain text and a random one as HTML when the user chose HTML. A failed mail or a
 * blank password leaves the old password. GreenMail listens as the SMTP server, and each test
 * starts from a fresh user 61 with password 'x' and an admin session.
 */
package vkc.administration;

import static org.junit.Assert.*;
import static vkc.administration.Sql.*;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import vkc.WebClient;

public class ChangeUserPasswordIT {

    /**
     * GreenMail on port 3025 receives the application's mail, so the tests can read what the user
     * would get.
     */
    private GreenMail mail = new GreenMail(new ServerSetup(3025, null, "smtp"));
    private WebClient admin = new WebClient();

    @Before
    public void setUp() throws Exception {
        // The row is inserted before mail starts; tearDown deletes it again so each test gets the
        // same user.
        exec("INSERT INTO USERS (USERID, USERNAME, PASSWORD, EMAIL, CREATORID) VALUES (61, 'pwuser', 'x', 'pw@localhost', 1)");
        admin.login("admin", "admin");
        mail.start();
    }

    @After
    public void tearDown() throws Exception {
        mail.stop();
        exec("DELETE FROM USERS WHERE USERID = 61");
    }

    private String change(String button, String password) throws Exception {
        // The button's name is posted as a parameter with a dummy value, which is how the request
        // tells which action was pressed.
        return admin.post("/changeUserPassword.do", new String[] { "userId", "61", "newpassword", password, button, "x" });
    }

    @Test
    public void typedPasswordLogsInAndIsMailedAsPlainText() throws Exception {
        assertTrue(change("action.change.password", "Secret 1").contains("The password has been changed"));
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("pw@localhost", message.getAllRecipients()[0].toString());
        assertEquals("Your password has been changed", message.getSubject());
        assertTrue(GreenMailUtil.getBody(message).contains("Password: Secret 1"));
        // No text/html part means the mail went out as plain text for a user who did not choose
        // HTML.
        assertFalse(GreenMailUtil.getBody(message).contains("text/html"));
        assertTrue(new WebClient().login("pwuser", "Secret 1").contains("Welcome, pwuser."));
    }

    @Test
    public void randomPasswordIsMailedAsHtmlWhenTheUserChoseIt() throws Exception {
        exec("UPDATE USERS SET ENABLEHTMLNOTIFICATION = 1 WHERE USERID = 61");
        change("action.random.password", "");
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
        assertTrue(body, body.contains("text/html") && body.contains("Password: <b>"));
        // 13 is the length of "Password: <b>" (10 plus 3), and the next 8 characters are taken as
        // the random password.
        String password = body.substring(body.indexOf("Password: <b>") + 13).substring(0, 8);
        assertTrue(new WebClient().login("pwuser", password).contains("Welcome, pwuser."));
    }

    @Test
    public void mailFailureKeepsTheOldPassword() throws Exception {
        // With the SMTP server stopped the send fails, and the check below expects the stored
        // password to stay 'x'.
        mail.stop();
        assertTrue(change("action.change.password", "Secret2").contains("The mail to the user could not be sent."));
        assertEquals("x", query("SELECT PASSWORD FROM USERS WHERE USERID = 61"));
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        // A single blank counts as no password, so the change is refused and 'x' stays.
        assertTrue(change("action.change.password", " ").contains("Please enter the new password."));
        assertEquals("x", query("SELECT PASSWORD FROM USERS WHERE USERID = 61"));
    }
}
