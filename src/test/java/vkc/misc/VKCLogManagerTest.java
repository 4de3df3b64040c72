/*
 * Tests VKCLogManager's static log files. Each test points the manager at a prefix inside a
 * temporary folder with init, enables logging, writes entries, then calls close before reading the
 * files back. The first test checks the file and line format of each log kind. The second checks
 * the system parameters that anonymize the access log and disable the WebDAV log, and the global
 * logging switch. The console logger must survive close.
 */
package vkc.misc;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vkc.TestDB;
import vkc.util.FileUtils;
import vkc.view.WebShare;

public class VKCLogManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String base;

    @Before
    public void setUp() throws Exception {
        TestDB.reset();
        // Closing first releases any files still open from an earlier init, before the next init
        // starts on new ones.
        VKCLogManager.close();
        // Every log goes to base plus its name plus ".log", for example t_error.log.
        base = tmp.getRoot().getPath() + "/t_";
        VKCLogManager.init(base, ".log");
        VKCLogManager.setEnableLogging(true);
    }

    @After
    public void tearDown() {
        VKCLogManager.close();
        VKCLogManager.setEnableLogging(false);
    }

    private String log(String name) throws Exception {
        return FileUtils.getFileAsString(new File(base + name + ".log"));
    }

    /**
     * A proxy request that answers "host1" for getRemoteHost and "agent1" for any getHeader call;
     * every other method returns null.
     */
    private static HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(VKCLogManagerTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getRemoteHost")) return "host1";
                        if (m.getName().equals("getHeader")) return "agent1";
                        return null;
                    }
                });
    }

    @Test
    public void writesEachEntryToItsFileWithItsFormatter() throws Exception {
        VKCLogManager.errorLog(this, "7", "bad thing", new IllegalStateException("cause1"));
        VKCLogManager.infoLog(this, "info msg");
        VKCLogManager.migrationLog(this, "migrated");
        VKCLogManager.accessLog("10.0.0.1", null, "admin", "/x.do", 200, 42);
        VKCLogManager.webdavAccessLog(request(), "PROPFIND");
        // Closing before reading makes every entry readable in the files.
        VKCLogManager.close();

        String error = log("error");
        assertTrue(error.indexOf("SEVERE vkc.misc.VKCLogManagerTest 7: bad thing") >= 0);
        assertTrue(error.indexOf("IllegalStateException: cause1") >= 0);
        assertTrue(log("info").indexOf("info msg") >= 0);
        assertTrue(log("migration").indexOf("migrated") >= 0);
        // The access line must be exactly one entry, in the pattern host, dash, user, bracketed
        // time, quoted request, status 200, size 42, ending with a space and a newline.
        assertTrue(log("access").matches("(?s)10\\.0\\.0\\.1 - admin \\[.*\\] \"GET /x\\.do HTTP/1\\.1\" 200 42 \n"));
        assertTrue(log("webdav_access").matches("(?s)host1 - \\[.*\\]  -  agent1  -  PROPFIND \n"));
    }

    @Test
    public void honoursSwitchesAndLoggingParameters() throws Exception {
        Connection conn = WebShare.database.getConnection();
        // Anonymizing replaces the user name with "-" in the access log, and the second parameter
        // turns the WebDAV log off.
        conn.createStatement().execute("UPDATE SYSPARAMETERS SET VALUESTRING = '1' WHERE NAME = 'anonymizeAccessLog'");
        conn.createStatement().execute("UPDATE SYSPARAMETERS SET VALUESTRING = '0' WHERE NAME = 'EnableWebdavAccessLog'");
        conn.commit();
        conn.close();
        VKCLogManager.accessLog("h", null, "admin", "/a", 200, 1);
        VKCLogManager.webdavAccessLog(request(), "GET");
        VKCLogManager.setEnableLogging(false);
        VKCLogManager.infoLog(this, "hidden");
        VKCLogManager.close();

        assertTrue(log("access").startsWith("h - - ["));
        // The WebDAV file exists but stays empty.
        assertEquals(0, new File(base + "webdav_access.log").length());
        // With logging switched off, the info file is either empty or lacks the message.
        assertTrue(new File(base + "info.log").length() == 0 || log("info").indexOf("hidden") < 0);
    }

    @Test
    public void consoleLoggerKeepsItsHandlerAfterClose() {
        VKCLogManager.close();
        // The "console" logger still has one handler after close.
        assertEquals(1, java.util.logging.Logger.getLogger("console").getHandlers().length);
    }
}
