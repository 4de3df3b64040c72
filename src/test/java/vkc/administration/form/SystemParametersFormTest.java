/*
 * Checks which contexts and parameters the system parameters form offers, after a reset that reads
 * the logged-in user from the session. One dynamic proxy serves as both request and session. reset
 * is called again whenever a property or a database row changes, since the form reads them only
 * then.
 */
package vkc.administration.form;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

import vkc.TestDB;
import vkc.db.serializer.VKCUserSerializer;
import vkc.view.WebShare;

public class SystemParametersFormTest {

    private SystemParametersForm form = new SystemParametersForm();
    private HttpServletRequest request;

    @Before
    public void setUp() throws Exception {
        TestDB.reset();
        final Object user = VKCUserSerializer.retrieveUser("admin");
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // getSession returns the proxy itself, and getAttribute("bean.user") on it yields
                // the admin user; every other call returns null.
                if (m.getName().equals("getSession")) return proxy;
                return m.getName().equals("getAttribute") && "bean.user".equals(args[0]) ? user : null;
            }
        };
        request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class, HttpSession.class}, h);
        form.reset(null, request);
    }

    @Test
    public void contextsSortByDisplayNameAndWorkflowNeedsTheProperty() throws Exception {
        // INDEX reads "Search index", so it sorts after MAIL
        assertEquals(Arrays.asList(new String[] {"ARCHIVECATEGORY", "LDAP", "LOGGING", "LOGIN", "MAIL", "INDEX"}), form.getContextNames());
        assertFalse(form.getShowContextName("LDAP"));
        assertTrue(form.getShowContextName("MAIL"));
        // The workflow property is set only around reset and removed in finally, so later tests do
        // not see it.
        WebShare.getProperties().setProperty("vkc.workflow.enabled", "True");
        try {
            form.reset(null, request);
        } finally {
            WebShare.getProperties().remove("vkc.workflow.enabled");
        }
        // With the property set, WORKFLOW becomes a seventh context, at index 6.
        assertEquals("WORKFLOW", form.getContextNames().get(6));
    }

    @Test
    public void hiddenAndReadOnlyParametersDecideVisibilityAndEditability() throws Exception {
        // Context names match regardless of case.
        form.setSelectedContext("ldap");
        // All LDAP parameters are hidden, so the context shows nothing and cannot be edited.
        assertTrue(form.getSelectedContextParameters().isEmpty());
        assertFalse(form.isSelectedContextEditable());
        form.setSelectedContext("login");
        // Three LOGIN parameters are visible, and at least one of them is editable.
        assertEquals(3, form.getSelectedContextParameters().size());
        assertTrue(form.isSelectedContextEditable());

        Connection conn = WebShare.database.getConnection();
        conn.createStatement().execute("UPDATE SYSPARAMETERS SET READONLY = 1 WHERE CONTEXT = 'INDEX'");
        // The commit makes the read-only change visible to the reset below.
        conn.commit();
        conn.close();
        form.reset(null, request);
        form.setSelectedContext("INDEX");
        assertEquals(1, form.getSelectedContextParameters().size());
        // With every INDEX parameter read-only, one parameter is still shown but the context
        // cannot be edited.
        assertFalse(form.isSelectedContextEditable());
    }

    @Test
    public void fileAndPasswordParametersAreKnownOnlyInTheirContext() {
        form.setSelectedContext("LOGGING");
        assertTrue(form.getFileParameter("ErrorLogFile"));
        assertFalse(form.getFileParameter("EnableLogging"));
        // A parameter is flagged as a file or password parameter only while its own context is
        // selected.
        assertFalse(form.getPasswordParameter("MailPassword"));
        form.setSelectedContext("MAIL");
        assertTrue(form.getPasswordParameter("MailPassword"));
        assertFalse(form.getFileParameter("ErrorLogFile"));
    }
}
