package vkc.view;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import vkc.db.GenericDBImpl;
import vkc.db.VKCDatabase;
import vkc.db.helper.DBHelper;

/**
 * The application's shared state, set up once by init.
 */
public class WebShare {

    public static VKCDatabase database = null;

    private static Properties properties = new Properties();

    /**
     * Reads WEB-INF/vkc.properties and opens the database; a database without tables is made
     * from WEB-INF/vkc.sql.
     */
    public static synchronized void init(String webpath) throws Exception {
        FileInputStream in = new FileInputStream(webpath + "/WEB-INF/vkc.properties");
        properties.load(in);
        in.close();
        database = GenericDBImpl.getInstance(properties);
        Connection conn = database.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            rs.next();
            if (rs.getInt(1) == 0) {
                stmt.execute("RUNSCRIPT FROM '" + new File(webpath, "WEB-INF/vkc.sql").getAbsolutePath() + "' CHARSET 'UTF-8'");
                conn.commit();
            }
        } finally {
            DBHelper.close(rs);
            DBHelper.close(stmt);
            DBHelper.close(conn);
        }
    }
}
