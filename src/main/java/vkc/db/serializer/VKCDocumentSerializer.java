package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * Reads and writes the documents of table DOCUMENTS.
 */
public class VKCDocumentSerializer {

    /**
     * @return the documents the user has published.
     */
    public static final Collection getDocuments(VKCUser publisher) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT DOCUMENTID, PUBLISHERID, PUBLISHERNAME FROM DOCUMENTS WHERE PUBLISHERID = ? ORDER BY DOCUMENTID");
            pStmt.setInt(1, publisher.getUserId().intValue());
            rs = pStmt.executeQuery();
            List documents = new ArrayList();
            while (rs.next()) {
                VKCDocument document = new VKCDocument();
                document.setDocumentId(new Integer(rs.getInt(1)));
                document.setPublisherId(new Integer(rs.getInt(2)));
                document.setPublisherName(rs.getString(3));
                documents.add(document);
            }
            return documents;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * Stores the document; its publisher name is taken anew from the publisher's profile.
     */
    public static final void saveDocument(VKCDocument document, boolean updateIndex, boolean updateClassification) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            if (document.getPublisherId() != null) {
                VKCUser publisher = VKCUserSerializer.retrieveUser(document.getPublisherId());
                document.setPublisherName(publisher == null ? null : publisher.getFullName());
            }
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("UPDATE DOCUMENTS SET PUBLISHERID = ?, PUBLISHERNAME = ? WHERE DOCUMENTID = ?");
            pStmt.setObject(1, document.getPublisherId());
            pStmt.setString(2, document.getPublisherName());
            pStmt.setInt(3, document.getDocumentId().intValue());
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
