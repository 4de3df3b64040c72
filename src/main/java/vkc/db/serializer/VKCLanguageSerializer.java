package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import vkc.db.entities.VKCLanguage;
import vkc.db.helper.DBHelper;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Reads the languages of table LANGUAGES. Its callers take no DBException: a failure is logged
 * and reads as no language.
 */
public class VKCLanguageSerializer {

    /**
     * @return a new list of all languages in the order of their ids, empty on a failure.
     */
    public static final List getLanguages() {
        return retrieve(null);
    }

    /**
     * @return the language of that id, null when there is none.
     */
    public static final VKCLanguage getLanguage(Integer languageId) {
        List languages = retrieve(languageId);
        return languages.isEmpty() ? null : (VKCLanguage) languages.get(0);
    }

    private static List retrieve(Integer languageId) {
        List languages = new ArrayList();
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT LANGUAGEID, SHORTNAME, NAME_KEY FROM LANGUAGES"
                    + (languageId == null ? "" : " WHERE LANGUAGEID = ?") + " ORDER BY LANGUAGEID");
            if (languageId != null)
                pStmt.setInt(1, languageId.intValue());
            rs = pStmt.executeQuery();
            while (rs.next())
                languages.add(new VKCLanguage(new Integer(rs.getInt(1)), rs.getString(2), rs.getString(3)));
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCLanguageSerializer.class, "", e.getMessage(), e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
        return languages;
    }
}
