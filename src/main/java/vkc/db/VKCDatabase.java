package vkc.db;

import java.sql.Connection;
import java.sql.SQLException;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCUser;
import vkc.exception.DBException;

/**
 * The database the application works on.
 */
public interface VKCDatabase {

    /**
     * @return a new connection with auto-commit off; the caller commits and closes it.
     */
    Connection getConnection() throws SQLException;

    String getDbUrl();

    /**
     * Copies the category templateId, with its attributes and permissions and, when
     * withSubCategories is set, its sub-categories at any depth, below parent under the new name;
     * the user is the creator of the copies.
     *
     * @return the copy of the template category
     */
    VKCCategory copyCategory(VKCCategory parent, Integer templateId, String name, boolean withSubCategories, VKCUser user)
            throws DBException;
}
