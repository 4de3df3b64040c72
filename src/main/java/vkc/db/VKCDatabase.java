package vkc.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database the application works on.
 */
public interface VKCDatabase {

    /**
     * @return a new connection with auto-commit off; the caller commits and closes it.
     */
    Connection getConnection() throws SQLException;

    String getDbUrl();
}
