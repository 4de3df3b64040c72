package vkc.db.entities;

import java.io.Serializable;

import vkc.util.VKCInputStream;

/**
 * A further format of a document that a converter made from it, e.g. its HTML, TDF or PDF form,
 * kept in the document store.
 */
public class VKCAdditionalDocumentFormat implements Serializable {

    private transient VKCInputStream inputStream;
    private Integer docTypeId;
    private Integer zipped;
    private Integer archiveId;

    public VKCAdditionalDocumentFormat() {
    }

    /**
     * @param inputStream the content
     * @param docTypeId the DOCTYPEID of the format: 4 HTML, 10 TDF, 2 PDF
     * @param zipped 1 when the content is a zip archive (HTML with its pictures, the page
     *        being the entry index.html), 0 otherwise
     */
    public VKCAdditionalDocumentFormat(VKCInputStream inputStream, Integer docTypeId, Integer zipped) {
        this.inputStream = inputStream;
        this.docTypeId = docTypeId;
        this.zipped = zipped;
    }

    public VKCInputStream getInputStream() {
        return inputStream;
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
