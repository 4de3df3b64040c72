/*
 * Models one archived document: its metadata, its link to the previous version, its attributes,
 * its further formats and the id of its content in the document store. getAllVersions walks the
 * version chain through VKCDocumentSerializer. isInTrash checks the category against WebShare's
 * trash category and everything below it. getInputStream opens the stored content through
 * WebShare.archive. The collections start empty and the getters hand out the live objects.
 */
package vkc.db.entities;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import vkc.db.common.DocumentStatus;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.exception.DBException;
import vkc.server.archive.DataStoreException;
import vkc.util.CategoryUtils;
import vkc.view.WebShare;

/**
 * A document of the archive.
 */
public class VKCDocument implements Serializable {

    /**
     * State values carried by DocumentStatus.
     */
    public static final int FLAG_PUBLISHED = 1;
    public static final int FLAG_EXPIRED = 2;
    public static final int FLAG_DELETED = 3;

    private Integer documentId;
    private String name;
    private Integer categoryId;
    private Integer publisherId;
    private String publisherName;
    private String authorName;
    private String title;
    private String description;
    private VKCDocumentType documentType;
    private DocumentStatus documentStatus;
    private Date creationDate;
    private Date published;
    private Date expires;
    private Integer accessCount;
    private Integer docClassId;
    private Long docSize;
    private Integer versionNo;
    private Integer versionHigh;
    private Integer versionLow;
    private String versionDescr;
    private Integer dynaAttrsId;
    /**
     * The collections start empty so callers can add to them without null checks; there is no
     * setter for dynaAttributes or addAttributes.
     */
    private Collection dynaAttributes = new ArrayList();
    private List addAttributes = new ArrayList();
    private Collection additionalDocumentFormats = new ArrayList();
    private String externalKeywords;
    /**
     * Starts at 0, unknown, until it is set.
     */
    private Integer langPackId = new Integer(0);

    public Integer getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(Integer publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public VKCDocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(VKCDocumentType documentType) {
        this.documentType = documentType;
    }

    /**
     * @return the state of the document, FLAG of table DOCUMENTS
     */
    public DocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(DocumentStatus documentStatus) {
        this.documentStatus = documentStatus;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getPublished() {
        return published;
    }

    public void setPublished(Date published) {
        this.published = published;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Integer getAccessCount() {
        return accessCount;
    }

    public void setAccessCount(Integer accessCount) {
        this.accessCount = accessCount;
    }

    public Integer getDocClassId() {
        return docClassId;
    }

    public void setDocClassId(Integer docClassId) {
        this.docClassId = docClassId;
    }

    public Long getDocSize() {
        return docSize;
    }

    public void setDocSize(Long docSize) {
        this.docSize = docSize;
    }

    public Integer getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(Integer versionNo) {
        this.versionNo = versionNo;
    }

    public Integer getVersionHigh() {
        return versionHigh;
    }

    public void setVersionHigh(Integer versionHigh) {
        this.versionHigh = versionHigh;
    }

    public Integer getVersionLow() {
        return versionLow;
    }

    public void setVersionLow(Integer versionLow) {
        this.versionLow = versionLow;
    }

    public String getVersionDescr() {
        return versionDescr;
    }

    public void setVersionDescr(String versionDescr) {
        this.versionDescr = versionDescr;
    }

    /**
     * @return the id of the document's rows in DYNAATTRIBUTES
     */
    public Integer getDynaAttrsId() {
        return dynaAttrsId;
    }

    public void setDynaAttrsId(Integer dynaAttrsId) {
        this.dynaAttrsId = dynaAttrsId;
    }

    public Collection getDynaAttributes() {
        return dynaAttributes;
    }

    public List getAddAttributes() {
        return addAttributes;
    }

    /**
     * The live collection is returned, so adding to it attaches a format to this document.
     */
    public Collection getAdditionalDocumentFormats() {
        return additionalDocumentFormats;
    }

    /**
     * @return the language pack the index analysed the document with: 0 unknown, 1 German, 2
     *         Spanish, 3 English
     */
    public Integer getLangPackId() {
        return langPackId;
    }

    public void setLangPackId(Integer langPackId) {
        this.langPackId = langPackId;
    }

    /**
     * @return the keywords given to the document, "" when there are none
     */
    public String getExternalKeywordsString() {
        return externalKeywords == null ? "" : externalKeywords;
    }

    public void setExternalKeywordsString(String externalKeywords) {
        this.externalKeywords = externalKeywords;
    }

    private Integer preDocId;
    private Integer archiveId;

    /**
     * @return the id of the previous version of the document, null for a first version
     */
    public Integer getPreDocId() {
        // getAllVersions follows this link to build the version list.
        return preDocId;
    }

    public void setPreDocId(Integer preDocId) {
        this.preDocId = preDocId;
    }

    /**
     * @return the id of the document's content in the document store
     */
    public Integer getArchiveId() {
        // getInputStream needs this id; without it there is no content to open.
        return archiveId;
    }

    public void setArchiveId(Integer archiveId) {
        this.archiveId = archiveId;
    }

    /**
     * @return this document followed by its earlier versions, newest first
     */
    public Collection getAllVersions() throws DBException {
        // Each step loads the version named by the current preDocId, then follows that version's
        // own preDocId. Example: document 7 points to 5, 5 points to 2, and 2 has none, giving 7,
        // 5, 2.
        List versions = new ArrayList();
        versions.add(this);
        // a chain that leads back to this document ends there
        for (Integer id = preDocId; id != null && !id.equals(documentId);) {
            VKCDocument version = VKCDocumentSerializer.retrieveDocument(id);
            // A version the serializer no longer returns ends the list there without an error, so
            // older versions past the gap are left out.
            if (version == null) {
                break;
            }
            versions.add(version);
            id = version.getPreDocId();
        }
        return versions;
    }

    /**
     * @return true when the trash is enabled and the document lies in the trash category or below
     */
    public boolean isInTrash() throws DBException {
        // A document without a category counts as outside the trash. With the trash disabled, the
        // trash category is never looked up.
        if (categoryId == null || !WebShare.isTrashEnabled()) {
            return false;
        }
        Integer trashId = WebShare.getTrashCategory().getCategoryId();
        // The direct match is tried first, and only then is the recursive list of sub-category ids
        // built. Example: trash 10 has child 11 and grandchild 12, so a document in 12 is in the
        // trash.
        return trashId.equals(categoryId) || CategoryUtils.getAllSubCategoryIdsRecursiv(trashId).contains(categoryId);
    }

    public String getKeywordsAsString() {
        // Same string as getExternalKeywordsString, so "" when no keywords are given.
        return getExternalKeywordsString();
    }

    /**
     * @return the content of the document from the document store; the caller closes it
     */
    public InputStream getInputStream() throws DataStoreException {
        // A missing archive id is reported as a DataStoreException naming the document, before the
        // store is asked.
        if (archiveId == null) {
            throw new DataStoreException("Document " + documentId + " has no content", null);
        }
        // The store is addressed by the archive id in decimal form.
        return WebShare.archive.getInputStream(archiveId.toString());
    }

    /** 1 when the content in the store is a zip holding the file under the display name */
    private Integer zipped = new Integer(0);
    /** the name of the document's file */
    private String displayName;
    private Integer lastAccessorId;
    private Date lastAccessed;
    private Integer lastChangerId;
    private Date lastChanged;

    /**
     * 0 by default, meaning the content is stored as is.
     */
    public Integer getZipped() {
        return zipped;
    }

    public void setZipped(Integer zipped) {
        this.zipped = zipped;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getLastAccessorId() {
        return lastAccessorId;
    }

    public void setLastAccessorId(Integer lastAccessorId) {
        this.lastAccessorId = lastAccessorId;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public Integer getLastChangerId() {
        return lastChangerId;
    }

    public void setLastChangerId(Integer lastChangerId) {
        this.lastChangerId = lastChangerId;
    }

    public Date getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Date lastChanged) {
        this.lastChanged = lastChanged;
    }

    /**
     * @return false for links and notes, which have no file content
     */
    public boolean isFile() {
        // A document without a type counts as a file. The comparison ignores case, so "LINK" or
        // "Note" also mark non-files.
        String extension = documentType == null ? null : documentType.getExtension();
        return !"link".equalsIgnoreCase(extension) && !"note".equalsIgnoreCase(extension);
    }

    public void addDynaAttribute(VKCDynaAttribute attribute) {
        // Names are not checked, so several attributes may share one; getDynaAttribute then
        // returns the one added first.
        dynaAttributes.add(attribute);
    }

    /**
     * @return the first attribute of that name, null when there is none
     */
    public VKCDynaAttribute getDynaAttribute(String name) {
        // name must not be null. Matching is case-sensitive and follows the order of addition.
        for (Iterator it = dynaAttributes.iterator(); it.hasNext();) {
            VKCDynaAttribute attribute = (VKCDynaAttribute) it.next();
            if (name.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }

    public void setAdditionalDocumentFormats(Collection additionalDocumentFormats) {
        // The collection object is replaced, so later getAdditionalDocumentFormats calls return
        // this one, and changes made to the old collection no longer count.
        this.additionalDocumentFormats = additionalDocumentFormats;
    }
}
