package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import vkc.db.entities.VKCSysParameter;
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
     * @return all system parameters (VKCSysParameter), by context and id.
     */
    public static final List retrieveParameters() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT SYSPARAMETERID, CONTEXT, NAME, VALUESTRING, VALUETYPE, ALLOWNULL, READONLY, HIDE"
                    + " FROM SYSPARAMETERS ORDER BY CONTEXT, SYSPARAMETERID");
            rs = pStmt.executeQuery();
            List list = new ArrayList();
            while (rs.next()) {
                list.add(new VKCSysParameter(new Integer(rs.getInt(1)), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getInt(6) != 0, rs.getInt(7) != 0, new Integer(rs.getInt(8))));
            }
            return list;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the names of the contexts (String), sorted.
     */
    public static final List retrieveContextNames() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT DISTINCT CONTEXT FROM SYSPARAMETERS ORDER BY CONTEXT");
            rs = pStmt.executeQuery();
            List list = new ArrayList();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the message key of each context's display name, by context name.
     */
    public static final HashMap retrieveContextNameKeys() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT DISTINCT CONTEXT, CONTEXTNAMEKEY FROM SYSPARAMETERS WHERE CONTEXTNAMEKEY IS NOT NULL");
            rs = pStmt.executeQuery();
            HashMap keys = new HashMap();
            while (rs.next()) {
                keys.put(rs.getString(1), rs.getString(2));
            }
            return keys;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Stores the values of the given parameters (VKCSysParameter) in one transaction; read-only
     * parameters are left as they are.
     */
    public static final void updateParameters(List parameters) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("UPDATE SYSPARAMETERS SET VALUESTRING = ? WHERE SYSPARAMETERID = ? AND READONLY = 0");
            Iterator iter = parameters.iterator();
            while (iter.hasNext()) {
                VKCSysParameter param = (VKCSysParameter) iter.next();
                pStmt.setString(1, param.getValuestring());
                pStmt.setInt(2, param.getSysParameterId().intValue());
                pStmt.executeUpdate();
            }
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @return the id of the category the projects lie under, 0 when there is none
     */
    public static final int getProjectsRootCategoryId() throws DBException {
        return retrieveIntValue("PROJECTMANAGEMENT", "ProjectsRootCategoryId", 0);
    }

    /**
     * @return the id of the category the functional views lie under, 0 when there is none
     */
    public static final int getFunctionalViewsRootCategoryId() throws DBException {
        return retrieveIntValue("PROJECTMANAGEMENT", "FunctionalViewsRootCategoryId", 0);
    }

    public static final boolean isProjectManagementEnabled() throws DBException {
        return retrieveIntValue("PROJECTMANAGEMENT", "EnableProjectManagement", 0) == 1;
    }
}
