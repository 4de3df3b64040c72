package vkc.db.entities;

import java.io.Serializable;

/**
 * A further format of a document's content (HTML, TDF, PDF) kept in the document store.
 */
public class VKCAdditionalDocumentFormat implements Serializable {

    private Integer docTypeId;
    private Integer archiveId;

    public VKCAdditionalDocumentFormat() {
    }

    public Integer getDocTypeId() {
        return docTypeId;
    }

    public void setDocTypeId(Integer docTypeId) {
        this.docTypeId = docTypeId;
    }

    /**
     * @return the id of the content in WebShare.archive
     */
    public Integer getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(Integer archiveId) {
        this.archiveId = archiveId;
    }
}
