/*
 * Stores licenses in table LICENSES and their texts, one row per language, in LICENSETEXTS, and
 * flags one of them as active. Each public method opens its own connection from WebShare.database
 * and closes it before returning. Every write commits itself and is rolled back on failure.
 * Failures are logged through VKCLogManager and rethrown as DBException. A license read back has
 * its language texts attached by license id, and a saved license gets its new id only once the
 * insert has committed.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vkc.db.entities.VKCLicense;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Reads and writes the licenses of table LICENSES with their texts, one row a language, in
 * table LICENSETEXTS. At most one license is active.
 */
public class VKCLicenseSerializer {

    /**
     * @return all licenses with their texts, in the order of their ids.
     */
    public static final List retrieveLicenses() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT LICENSEID, VALIDFROM, VALIDUNTIL, CREATORID, CREATED, ACTIVE FROM LICENSES ORDER BY LICENSEID");
            rs = pStmt.executeQuery();
            List licenses = new ArrayList();
            // byId lets the second query attach each text row to its license in a single pass over
            // LICENSETEXTS instead of one query per license; text rows whose LICENSEID matches no
            // license from the first query are skipped.
            Map byId = new HashMap();
            while (rs.next()) {
                VKCLicense license = new VKCLicense();
                license.setLicenseId(new Integer(rs.getInt("LICENSEID")));
                license.setValidFrom(rs.getTimestamp("VALIDFROM"));
                license.setValidUntil(rs.getTimestamp("VALIDUNTIL"));
                license.setCreatorId(new Integer(rs.getInt("CREATORID")));
                license.setCreated(rs.getTimestamp("CREATED"));
                // Any nonzero ACTIVE value reads as active, so both 1 and a stray 2 give true.
                license.setActive(rs.getInt("ACTIVE") != 0);
                licenses.add(license);
                byId.put(license.getLicenseId(), license);
            }
            // The first result set and statement are closed here because their variables are
            // reused for the text query; the finally block then closes only the second pair.
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            // Texts are read unordered; each one is filed under its LANGUAGEID through setLicense,
            // so order does not matter.
            pStmt = conn.prepareStatement("SELECT LICENSEID, LANGUAGEID, LICENSETEXT FROM LICENSETEXTS");
            rs = pStmt.executeQuery();
            while (rs.next()) {
                VKCLicense license = (VKCLicense) byId.get(new Integer(rs.getInt("LICENSEID")));
                if (license != null)
                    license.setLicense(new Integer(rs.getInt("LANGUAGEID")), rs.getString("LICENSETEXT"));
            }
            return licenses;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCLicenseSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Stores the license as a new one with its texts and gives it its new id.
     */
    public static final void saveLicense(VKCLicense license) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // The id is taken before the insert, but it is set on the license only after commit,
            // so a failed save leaves the license's id as it was.
            Integer licenseId = DBHelper.getNewId(conn, "LICENSES", "LICENSEID");
            pStmt = conn.prepareStatement("INSERT INTO LICENSES (LICENSEID, VALIDFROM, VALIDUNTIL, CREATORID, CREATED, ACTIVE) VALUES (?, ?, ?, ?, ?, ?)");
            pStmt.setInt(1, licenseId.intValue());
            pStmt.setTimestamp(2, license.getValidFrom());
            pStmt.setTimestamp(3, license.getValidUntil());
            // setObject writes SQL NULL when the creator id is null, where setInt would need a
            // value.
            pStmt.setObject(4, license.getCreatorId());
            pStmt.setTimestamp(5, license.getCreated());
            pStmt.setInt(6, license.isActive() ? 1 : 0);
            pStmt.executeUpdate();
            DBHelper.close(pStmt);
            pStmt = conn.prepareStatement("INSERT INTO LICENSETEXTS (LICENSEID, LANGUAGEID, LICENSETEXT) VALUES (?, ?, ?)");
            // One LICENSETEXTS row per entry of getTexts, keyed by language id; an empty map
            // stores a license without texts.
            for (Iterator it = license.getTexts().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                pStmt.setInt(1, licenseId.intValue());
                pStmt.setInt(2, ((Integer) entry.getKey()).intValue());
                pStmt.setString(3, (String) entry.getValue());
                pStmt.executeUpdate();
            }
            // Both inserts commit together; on any failure the rollback below also removes the
            // LICENSES row.
            conn.commit();
            license.setLicenseId(licenseId);
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCLicenseSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Deletes the license and its texts.
     */
    public static final void deleteLicense(Integer licenseId) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            // Texts go first and the license second; both deletes commit or roll back as one, and
            // an unknown id simply deletes nothing.
            DBHelper.deleteEntry(conn, "LICENSETEXTS", "LICENSEID", licenseId);
            DBHelper.deleteEntry(conn, "LICENSES", "LICENSEID", licenseId);
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCLicenseSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    /**
     * Makes the license the active one; every other license becomes inactive.
     */
    public static final void setLicenseActive(Integer licenseId) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // One UPDATE rewrites every row: with licenses 1, 2 and 3 and id 2 given, license 2
            // gets ACTIVE 1 and the others 0. An id that matches no row leaves all of them at 0.
            pStmt = conn.prepareStatement("UPDATE LICENSES SET ACTIVE = CASE WHEN LICENSEID = ? THEN 1 ELSE 0 END");
            pStmt.setInt(1, licenseId.intValue());
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCLicenseSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
