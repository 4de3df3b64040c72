package vkc;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import vkc.view.WebShare;

/**
 * Starts the application's database as the web start does, and sets it back to the seed.
 */
public class TestDB {

    public static final String WEBAPP = "src/main/webapp";

    public static void reset() throws Exception {
        if (WebShare.database == null) {
            WebShare.init(WEBAPP);
        }
        Connection conn = WebShare.database.getConnection();
        Statement stmt = conn.createStatement();
        stmt.execute("DROP ALL OBJECTS");
        stmt.execute("RUNSCRIPT FROM '" + new File(WEBAPP, "WEB-INF/vkc.sql").getAbsolutePath() + "' CHARSET 'UTF-8'");
        conn.commit();
        stmt.close();
        conn.close();
    }
}
