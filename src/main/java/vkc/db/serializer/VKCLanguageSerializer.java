package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import vkc.db.entities.VKCLanguage;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.view.WebShare;

/**
 * Reads the languages of table LANGUAGES.
 */
public class VKCLanguageSerializer {

    /**
     * @return every language, ordered by id.
     */
    public static final List getLanguages() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT LANGUAGEID, SHORTNAME, NAME_KEY FROM LANGUAGES ORDER BY LANGUAGEID");
            rs = pStmt.executeQuery();
            List languages = new ArrayList();
            while (rs.next()) {
                languages.add(new VKCLanguage(new Integer(rs.getInt(1)), rs.getString(2), rs.getString(3)));
            }
            return languages;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
