package vkc.db;

import java.sql.Connection;
import java.sql.SQLException;

import vkc.exception.DBException;
import vkc.view.WebShare;

/**
 * Hands out connections of the application's database, WebShare.database.
 */
public class PersistenceManager {

    private static final PersistenceManager instance = new PersistenceManager();

    private PersistenceManager() {}

    public static PersistenceManager getInstance() {
        return instance;
    }

    /**
     * @return a new connection with auto-commit off; the caller closes it.
     * @throws DBException when the database is not opened (WebShare.init not run) or fails
     */
    public Connection getConnection() throws DBException {
        if (WebShare.database == null) {
            throw new DBException(new IllegalStateException("database not opened"));
        }
        try {
            return WebShare.database.getConnection();
        } catch (SQLException e) {
            throw new DBException(e);
        }
    }
}
