/*
 * Records that a document waits for conversion, as one row of CONVERSIONSTATUS. The document id
 * and the mail flag are set through the setters before makePersistent runs. makePersistent opens
 * its own connection from WebShare.database and commits on success. On failure it rolls back, logs
 * and throws DBException.
 */
package vkc.db.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * A document waiting for its conversion (table CONVERSIONSTATUS); sendmail says whether its
 * publisher gets a mail when the conversion is done.
 */
public class ConversionStatus {

    private Integer documentId;
    private boolean sendmail;

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public void setSendmail(boolean sendmail) {
        this.sendmail = sendmail;
    }

    /**
     * Stores the status; a document keeps one row.
     */
    public void makePersistent() throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // MERGE keyed on DOCUMENTID overwrites the row a document already has, so a second
            // call refreshes SENDMAIL and CREATED and adds no row.
            pStmt = conn.prepareStatement("MERGE INTO CONVERSIONSTATUS (DOCUMENTID, SENDMAIL, CREATED) KEY (DOCUMENTID) VALUES (?, ?, ?)");
            // documentId must be set first; a null id fails here and comes out as DBException.
            pStmt.setInt(1, documentId.intValue());
            pStmt.setInt(2, sendmail ? 1 : 0);
            pStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            pStmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(ConversionStatus.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }
}
