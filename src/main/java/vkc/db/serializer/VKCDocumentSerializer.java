/*
 * Maps documents between JDBC rows and VKCDocument objects: a full read joins DOCUMENTS with
 * DOCUMENTTYPES, then adds the rows of ADDITIONALDOCUMENTFORMATS, DYNAATTRIBUTES and
 * DOCUMENTADDATTRIBUTES. Methods without a Connection parameter take one from WebShare.database,
 * commit their own writes, roll back on failure and close it. Methods given a Connection neither
 * commit nor close it, leaving the transaction to the caller. Saving and deleting also keep the
 * search index in step through Search, and deleting removes the archived files through
 * WebShare.archive after the rows are gone. Failures are logged and wrapped in DBException, except
 * in the two dynamic attribute helpers, which let them pass.
 */
package vkc.db.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import vkc.db.common.DocumentStatus;
import vkc.db.entities.VKCAddAttribute;
import vkc.db.entities.VKCAdditionalDocumentFormat;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCDocumentType;
import vkc.db.entities.VKCDynaAttribute;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.search.Search;
import vkc.view.WebShare;

/**
 * Reads and writes the documents of table DOCUMENTS with their additional formats, dynamic and
 * additional attributes.
 */
public class VKCDocumentSerializer {

    /**
     * @return the ids (Integer) of all documents, ascending
     */
    public static final Collection getAllDocumentIds() throws DBException {
        // Declared outside the try so the finally reaches them; each stays null until its step has
        // run.
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("SELECT DOCUMENTID FROM DOCUMENTS ORDER BY DOCUMENTID");
            rs = pStmt.executeQuery();
            Collection ids = new ArrayList();
            while (rs.next()) {
                // The rows arrive ascending because of the ORDER BY, and the list keeps that
                // order.
                ids.add(new Integer(rs.getInt(1)));
            }
            return ids;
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
     * @return the document, null when there is none of that id
     */
    public static final VKCDocument retrieveDocument(Integer documentId) throws DBException {
        Connection conn = null;
        try {
            conn = WebShare.database.getConnection();
            // The two-argument overload does the reading; this method only owns the connection,
            // which the finally closes whether or not a document was found.
            return retrieveDocument(documentId, conn);
        } catch (DBException e) {
            // The overload has already logged and wrapped it, so it passes on unchanged.
            throw e;
        } catch (Exception e) {
            throw new DBException(e);
        } finally {
            DBHelper.close(conn);
        }
    }

    public static final VKCDocument retrieveDocument(Integer documentId, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            // The LEFT JOIN keeps a document whose DOCTYPEID has no DOCUMENTTYPES row; EXTENSION
            // then reads as null and CONVERTIBLE as 0.
            pStmt = conn.prepareStatement("SELECT d.*, t.EXTENSION, t.CONVERTIBLE FROM DOCUMENTS d "
                    + "LEFT JOIN DOCUMENTTYPES t ON t.DOCTYPEID = d.DOCTYPEID WHERE d.DOCUMENTID = ?");
            pStmt.setInt(1, documentId.intValue());
            rs = pStmt.executeQuery();
            // No row means there is no such id; the finally still closes the statement and the
            // result set.
            if (!rs.next()) {
                return null;
            }
            VKCDocument doc = new VKCDocument();
            doc.setDocumentId(documentId);
            doc.setName(rs.getString("NAME"));
            // Nullable integer columns go through getInteger so that SQL NULL stays null instead
            // of becoming 0. FLAG, CONVERTIBLE, ACCESSCOUNT, LANGPACKID and ZIPPED use getInt
            // directly, so NULL there becomes 0.
            doc.setCategoryId(getInteger(rs, "CATEGORYID"));
            doc.setPublisherId(getInteger(rs, "PUBLISHERID"));
            doc.setPublisherName(rs.getString("PUBLISHERNAME"));
            doc.setAuthorName(rs.getString("AUTHORNAME"));
            doc.setTitle(rs.getString("TITLE"));
            doc.setDescription(rs.getString("DESCRIPTION"));
            VKCDocumentType type = new VKCDocumentType();
            type.setExtension(rs.getString("EXTENSION"));
            type.setDocTypeId(getInteger(rs, "DOCTYPEID"));
            type.setConvertible(new Integer(rs.getInt("CONVERTIBLE")));
            doc.setDocumentType(type);
            doc.setDocumentStatus(new DocumentStatus(new Integer(rs.getInt("FLAG"))));
            doc.setCreationDate(rs.getTimestamp("CREATIONDATE"));
            doc.setPublished(rs.getTimestamp("PUBLISHED"));
            doc.setExpires(rs.getTimestamp("EXPIRES"));
            doc.setAccessCount(new Integer(rs.getInt("ACCESSCOUNT")));
            doc.setDocClassId(getInteger(rs, "DOCCLASSID"));
            // DOCSIZE is a long, so it gets its own wasNull check rather than getInteger: a NULL
            // size gives null, while a stored 0 gives 0.
            long size = rs.getLong("DOCSIZE");
            doc.setDocSize(rs.wasNull() ? null : new Long(size));
            doc.setVersionNo(getInteger(rs, "VERSIONNO"));
            doc.setVersionHigh(getInteger(rs, "VERSIONHIGH"));
            doc.setVersionLow(getInteger(rs, "VERSIONLOW"));
            doc.setVersionDescr(rs.getString("VERSIONDESCR"));
            doc.setExternalKeywordsString(rs.getString("EXTERNALKEYWORDS"));
            doc.setDynaAttrsId(getInteger(rs, "DYNAATTRSID"));
            doc.setLangPackId(new Integer(rs.getInt("LANGPACKID")));
            doc.setPreDocId(getInteger(rs, "PREDOCID"));
            doc.setArchiveId(getInteger(rs, "ARCHIVEID"));
            doc.setZipped(new Integer(rs.getInt("ZIPPED")));
            doc.setDisplayName(rs.getString("DISPLAYNAME"));
            doc.setLastAccessorId(getInteger(rs, "LASTACCESSORID"));
            doc.setLastAccessed(rs.getTimestamp("LASTACCESSED"));
            doc.setLastChangerId(getInteger(rs, "LASTCHANGERID"));
            doc.setLastChanged(rs.getTimestamp("LASTCHANGED"));
            // rs and pStmt are reused for each following query, so the current pair is closed
            // before it is replaced; the finally closes only the last pair.
            DBHelper.close(rs);
            DBHelper.close(pStmt);

            // Each row becomes one VKCAdditionalDocumentFormat added to the document's list; with
            // no rows, the list stays as the new document had it.
            pStmt = conn.prepareStatement("SELECT DOCTYPEID, ARCHIVEID FROM ADDITIONALDOCUMENTFORMATS WHERE DOCUMENTID = ?");
            pStmt.setInt(1, documentId.intValue());
            rs = pStmt.executeQuery();
            while (rs.next()) {
                VKCAdditionalDocumentFormat format = new VKCAdditionalDocumentFormat();
                format.setDocTypeId(new Integer(rs.getInt(1)));
                format.setArchiveId(new Integer(rs.getInt(2)));
                doc.getAdditionalDocumentFormats().add(format);
            }
            DBHelper.close(rs);
            DBHelper.close(pStmt);

            // Without a DYNAATTRSID the document has no dynamic attributes, and the query is
            // skipped; rs and pStmt are then still the closed pair from the formats query.
            if (doc.getDynaAttrsId() != null) {
                pStmt = conn.prepareStatement("SELECT NAME, VALUESTRING FROM DYNAATTRIBUTES WHERE DYNAATTRSID = ?");
                pStmt.setInt(1, doc.getDynaAttrsId().intValue());
                rs = pStmt.executeQuery();
                while (rs.next()) {
                    VKCDynaAttribute attr = new VKCDynaAttribute();
                    attr.setName(rs.getString(1));
                    attr.setValue(rs.getString(2));
                    doc.getDynaAttributes().add(attr);
                }
                DBHelper.close(rs);
                DBHelper.close(pStmt);
            }

            // Additional attributes come ordered by ATTRID, so the list order follows the
            // attribute ids.
            pStmt = conn.prepareStatement("SELECT ATTRID, VALUESTRING FROM DOCUMENTADDATTRIBUTES WHERE DOCUMENTID = ? ORDER BY ATTRID");
            pStmt.setInt(1, documentId.intValue());
            rs = pStmt.executeQuery();
            while (rs.next()) {
                doc.getAddAttributes().add(new VKCAddAttribute(new Integer(rs.getInt(1)), rs.getString(2)));
            }
            return doc;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * Stores the document's language pack id.
     */
    public static final void updateLangPackId(VKCDocument doc) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = WebShare.database.getConnection();
            // Both the language pack id and the document id must be set, since intValue is called
            // on each. A DOCUMENTID with no row updates nothing and raises nothing.
            pStmt = conn.prepareStatement("UPDATE DOCUMENTS SET LANGPACKID = ? WHERE DOCUMENTID = ?");
            pStmt.setInt(1, doc.getLangPackId().intValue());
            pStmt.setInt(2, doc.getDocumentId().intValue());
            pStmt.executeUpdate();
            // Committed here because the connection is this method's own.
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

    /**
     * getInt returns 0 for SQL NULL, so wasNull decides the result. For example, a NULL CATEGORYID
     * reads as 0, wasNull is true and the result is null; a stored 0 gives Integer 0.
     */
    private static Integer getInteger(ResultSet rs, String column) throws Exception {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : new Integer(value);
    }

    /**
     * @return the documents the user has published.
     */
    public static final Collection getDocuments(VKCUser publisher) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            // Only the id and publisher fields are read, so the returned documents are partial:
            // name, type, attributes and the rest stay as a new VKCDocument has them.
            pStmt = conn.prepareStatement("SELECT DOCUMENTID, PUBLISHERID, PUBLISHERNAME FROM DOCUMENTS WHERE PUBLISHERID = ? ORDER BY DOCUMENTID");
            // publisher.getUserId() must be set; the list is empty when the user published
            // nothing.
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
     * Stores the document; its publisher name is taken anew from the publisher's profile. With
     * updateIndex the search index takes the change too.
     */
    public static final void saveDocument(VKCDocument document, boolean updateIndex, boolean updateClassification) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            // With a publisher id, the name is taken anew from the user record, and an id with no
            // stored user sets the name to null; without an id, the name given is kept.
            if (document.getPublisherId() != null) {
                VKCUser publisher = VKCUserSerializer.retrieveUser(document.getPublisherId());
                document.setPublisherName(publisher == null ? null : publisher.getFullName());
            }
            conn = WebShare.database.getConnection();
            pStmt = conn.prepareStatement("UPDATE DOCUMENTS SET PUBLISHERID = ?, PUBLISHERNAME = ? WHERE DOCUMENTID = ?");
            // setObject lets a null publisher id be written as NULL, which setInt could not do.
            pStmt.setObject(1, document.getPublisherId());
            pStmt.setString(2, document.getPublisherName());
            pStmt.setInt(3, document.getDocumentId().intValue());
            pStmt.executeUpdate();
            // Committed before the index step, whose re-read runs on a separate connection opened
            // by retrieveDocument(Integer).
            conn.commit();
            if (updateIndex) {
                // Search sets the language it found on the document it indexes; the key base needs
                // it stored to take the document's keys out again
                VKCDocument indexed = retrieveDocument(document.getDocumentId());
                // Search gets the document as freshly read from the database rather than the
                // caller's object.
                Search.updateDocument(indexed, updateClassification);
                // updateLangPackId commits on yet another connection of its own.
                if (updateClassification && indexed.getLangPackId() != null) {
                    updateLangPackId(indexed);
                }
            }
        } catch (Exception e) {
            DBHelper.rollBack(conn);
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /**
     * @param query a select whose first column is the document id, its values given as
     *        parameters
     * @return the documents the query selects
     */
    public static final Collection getDocumentsByQuery(String query, Object[] params) throws DBException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = WebShare.database.getConnection();
            // The caller's SQL is prepared as given. params fill its placeholders in order through
            // JDBC's 1-based index, and null params means there are none.
            pStmt = conn.prepareStatement(query);
            for (int i = 0; params != null && i < params.length; i++) {
                pStmt.setObject(i + 1, params[i]);
            }
            rs = pStmt.executeQuery();
            Collection ids = new ArrayList();
            // All ids are read before any document is loaded, so retrieveDocument's nested queries
            // on the same connection run only after this result set is fully read. An id selected
            // twice yields that document twice.
            while (rs.next()) {
                ids.add(new Integer(rs.getInt(1)));
            }
            Collection docs = new ArrayList();
            for (Iterator it = ids.iterator(); it.hasNext();) {
                VKCDocument doc = retrieveDocument((Integer) it.next(), conn);
                // An id with no DOCUMENTS row is dropped rather than added as null.
                if (doc != null) {
                    docs.add(doc);
                }
            }
            return docs;
        } catch (DBException e) {
            // This comes from retrieveDocument, which has already logged it.
            throw e;
        } catch (Exception e) {
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
            DBHelper.close(conn);
        }
    }

    /** the tables holding rows of a document, by DOCUMENTID */
    private static final String[] DOCUMENT_TABLES = {"ADDITIONALDOCUMENTFORMATS", "DOCUMENTADDATTRIBUTES", "CATEGORYDOCUMENTS",
            "USERREGISTEREDDOCUMENTS", "USERDOCMAILS", "DOCUMENTS"};

    /**
     * Deletes the document with its rows, its contents in the document store and its entry in the
     * search index.
     *
     * @param conn the caller's transaction, or null to delete in a transaction of its own
     * @param updateClassification whether the index's key base forgets the document's terms
     * @param user who deletes, null for the system
     */
    public static final void deleteDocument(Connection conn, Integer documentId, boolean updateClassification, VKCUser user)
            throws DBException {
        // ownConnection records whether this call opened the connection, and so whether it may
        // commit, roll back and close it; with a caller's connection, all three are left to the
        // caller.
        boolean ownConnection = (conn == null);
        try {
            if (ownConnection) {
                conn = WebShare.database.getConnection();
            }
            // The document is read first for its DYNAATTRSID, archive id and formats, which the
            // steps below need. An unknown id returns without touching the index and without
            // logging.
            VKCDocument doc = retrieveDocument(documentId, conn);
            if (doc == null) {
                return;
            }
            // the key base needs the index entry and the document row, so the index goes first
            Search.removeDocument(documentId, updateClassification);
            // Dynamic attributes are keyed by DYNAATTRSID rather than DOCUMENTID, so they need
            // their own delete outside the loop.
            if (doc.getDynaAttrsId() != null) {
                DBHelper.deleteEntry(conn, "DYNAATTRIBUTES", "DYNAATTRSID", doc.getDynaAttrsId());
            }
            // DOCUMENTS is last in DOCUMENT_TABLES, so the rows that name the document go before
            // the document row itself.
            for (int i = 0; i < DOCUMENT_TABLES.length; i++) {
                DBHelper.deleteEntry(conn, DOCUMENT_TABLES[i], "DOCUMENTID", documentId);
            }
            if (ownConnection) {
                conn.commit();
            }
            // Files are deleted only after the rows (and, with its own connection, after the
            // commit), so a failed row delete leaves the stored contents in place.
            if (doc.getArchiveId() != null) {
                WebShare.archive.getFile(doc.getArchiveId()).delete();
            }
            // Each additional format has its own archived file, whose id was read with the
            // document above.
            for (Iterator it = doc.getAdditionalDocumentFormats().iterator(); it.hasNext();) {
                WebShare.archive.getFile(((VKCAdditionalDocumentFormat) it.next()).getArchiveId()).delete();
            }
            VKCLogManager.infoLog(VKCDocumentSerializer.class, "Document " + documentId + " deleted by "
                    + (user == null ? "the system" : user.getUser()));
        } catch (Exception e) {
            // A caller's connection is not rolled back here; its transaction stays the caller's to
            // end.
            if (ownConnection) {
                DBHelper.rollBack(conn);
            }
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            // A DBException passes unchanged, and anything else is wrapped.
            throw (e instanceof DBException) ? (DBException) e : new DBException(e);
        } finally {
            if (ownConnection) {
                DBHelper.close(conn);
            }
        }
    }

    /**
     * @return the attributes (VKCDynaAttribute) of that DYNAATTRSID, none for null
     */
    public static final List retrieveDynaAttributes(Integer dynaAttrsId, Connection conn) throws Exception {
        // With no id an empty list comes back, not null, so callers can iterate it at once.
        List attributes = new ArrayList();
        if (dynaAttrsId == null) {
            return attributes;
        }
        // Prepared before the try, so a failure here leaves nothing to close. Any exception
        // reaches the caller unwrapped and unlogged.
        PreparedStatement pStmt = conn.prepareStatement("SELECT NAME, VALUESTRING FROM DYNAATTRIBUTES WHERE DYNAATTRSID = ?");
        ResultSet rs = null;
        try {
            pStmt.setInt(1, dynaAttrsId.intValue());
            rs = pStmt.executeQuery();
            while (rs.next()) {
                VKCDynaAttribute attr = new VKCDynaAttribute();
                attr.setName(rs.getString(1));
                attr.setValue(rs.getString(2));
                attributes.add(attr);
            }
            return attributes;
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }

    /**
     * Stores the attributes under a new DYNAATTRSID in the caller's transaction.
     *
     * @return that id, null for no attributes
     */
    public static final Integer insertDynaAttributes(Collection attributes, Connection conn) throws Exception {
        // Nothing to store gives no id at all, so the document's DYNAATTRSID can be NULL.
        if (attributes == null || attributes.isEmpty()) {
            return null;
        }
        // Every attribute in the collection shares this one id; for example, three attributes give
        // three rows with the same DYNAATTRSID.
        Integer dynaAttrsId = DBHelper.getNewId(conn, "DYNAATTRIBUTES", "DYNAATTRSID");
        PreparedStatement pStmt = conn.prepareStatement("INSERT INTO DYNAATTRIBUTES (DYNAATTRSID, NAME, VALUESTRING) VALUES (?, ?, ?)");
        try {
            for (Iterator it = attributes.iterator(); it.hasNext();) {
                VKCDynaAttribute attr = (VKCDynaAttribute) it.next();
                pStmt.setInt(1, dynaAttrsId.intValue());
                pStmt.setString(2, attr.getName());
                pStmt.setString(3, attr.getValue());
                // One executeUpdate runs per attribute, and nothing is committed here.
                pStmt.executeUpdate();
            }
        } finally {
            DBHelper.close(pStmt);
        }
        return dynaAttrsId;
    }

    /**
     * The column order must match the values array built in importDocument, one entry per column.
     * Both hold 31, so a change to one needs the same change to the other.
     */
    private static final String[] IMPORT_COLUMNS = { "DOCUMENTID", "NAME", "CATEGORYID", "PUBLISHERID", "FLAG", "DOCTYPEID", "TITLE",
            "DESCRIPTION", "AUTHORNAME", "PUBLISHERNAME", "EXTERNALKEYWORDS", "CREATIONDATE", "PUBLISHED", "EXPIRES", "ACCESSCOUNT",
            "DOCCLASSID", "DOCSIZE", "VERSIONNO", "VERSIONHIGH", "VERSIONLOW", "VERSIONDESCR", "DYNAATTRSID", "LANGPACKID", "PREDOCID",
            "ARCHIVEID", "ZIPPED", "DISPLAYNAME", "LASTACCESSORID", "LASTACCESSED", "LASTCHANGERID", "LASTCHANGED" };

    /**
     * Writes the imported documents with their attributes in the caller's transaction.
     */
    public static final void importDocument(List documents, Connection conn) throws DBException {
        PreparedStatement pStmt = null;
        try {
            // Builds one placeholder per column: "?" plus 30 copies of ", ?" gives 31 placeholders
            // for the 31 columns.
            pStmt = conn.prepareStatement("INSERT INTO DOCUMENTS (" + org.apache.commons.lang.StringUtils.join(IMPORT_COLUMNS, ", ")
                    + ") VALUES (?" + org.apache.commons.lang.StringUtils.repeat(", ?", IMPORT_COLUMNS.length - 1) + ")");
            for (int i = 0; i < documents.size(); i++) {
                VKCDocument doc = (VKCDocument) documents.get(i);
                // The dynamic attributes are inserted while this array is built, so the row gets
                // their new DYNAATTRSID, or NULL when there are none, not the id the imported
                // document carried. Dates become Timestamps, a null status becomes NULL, and
                // getDocumentType() must not be null.
                Object[] values = { doc.getDocumentId(), doc.getName(), doc.getCategoryId(), doc.getPublisherId(),
                        doc.getDocumentStatus() == null ? null : doc.getDocumentStatus().getStatus(), doc.getDocumentType().getDocTypeId(),
                        doc.getTitle(), doc.getDescription(), doc.getAuthorName(), doc.getPublisherName(), doc.getExternalKeywordsString(),
                        timestamp(doc.getCreationDate()), timestamp(doc.getPublished()), timestamp(doc.getExpires()), doc.getAccessCount(),
                        doc.getDocClassId(), doc.getDocSize(), doc.getVersionNo(), doc.getVersionHigh(), doc.getVersionLow(),
                        doc.getVersionDescr(), insertDynaAttributes(doc.getDynaAttributes(), conn), doc.getLangPackId(), doc.getPreDocId(),
                        doc.getArchiveId(), doc.getZipped(), doc.getDisplayName(), doc.getLastAccessorId(), timestamp(doc.getLastAccessed()),
                        doc.getLastChangerId(), timestamp(doc.getLastChanged()) };
                // setObject writes each null as NULL, so unset fields of the imported document
                // stay empty.
                for (int j = 0; j < values.length; j++) {
                    pStmt.setObject(j + 1, values[j]);
                }
                pStmt.executeUpdate();
            }
        } catch (Exception e) {
            // Nothing is committed or rolled back here; the caller's transaction decides what of
            // the import stays.
            VKCLogManager.errorLog(VKCDocumentSerializer.class, "", e.getMessage(), e);
            throw new DBException(e);
        } finally {
            DBHelper.close(pStmt);
        }
    }

    /**
     * Copies the milliseconds into a java.sql.Timestamp for setObject; null stays null.
     */
    private static Timestamp timestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
