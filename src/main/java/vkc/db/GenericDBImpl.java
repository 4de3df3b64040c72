package vkc.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * VKCDatabase on a plain JDBC driver, configured by the db.* entries of vkc.properties.
 */
public class GenericDBImpl implements VKCDatabase {

    private String url;
    private String user;
    private String password;

    private GenericDBImpl(Properties props) throws ClassNotFoundException {
        Class.forName(props.getProperty("db.driver"));
        url = props.getProperty("db.url");
        user = props.getProperty("db.user", "");
        password = props.getProperty("db.password", "");
    }

    public static VKCDatabase getInstance(Properties props) throws ClassNotFoundException {
        return new GenericDBImpl(props);
    }

    public Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(url, user, password);
        conn.setAutoCommit(false);
        return conn;
    }

    public String getDbUrl() {
        return url;
    }
}
