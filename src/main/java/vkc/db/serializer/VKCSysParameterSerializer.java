package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.view.WebShare;

/**
 * Reads and writes the system parameters of table SYSPARAMETERS, each named by its context and
 * name.
 */
public class VKCSysParameterSerializer {

    /**
     * @return the value of the parameter, null when there is no such parameter.
     */
    public static final String retrieveValue(String context, String name) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT VALUESTRING FROM SYSPARAMETERS WHERE CONTEXT = ? AND NAME = ?");
            pStmt.setString(1, context);
            pStmt.setString(2, name);
            rs = pStmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the value of the parameter, defaultValue when it is missing or empty.
     */
    public static final String retrieveValue(String context, String name, String defaultValue) throws DBException {
        String value = retrieveValue(context, name);
        return (value == null || value.length() == 0) ? defaultValue : value;
    }

    /**
     * @return the value of the parameter as a number, defaultValue when it is missing, empty or
     *         no number.
     */
    public static final int retrieveIntValue(String context, String name, int defaultValue) throws DBException {
        try {
            return Integer.parseInt(retrieveValue(context, name, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the id of the category the projects lie under, 0 when there is none
     */
    public static final int getProjectsRootCategoryId() throws DBException {
        return retrieveIntValue("PROJECTMANAGEMENT", "ProjectsRootCategoryId", 0);
    }
}
