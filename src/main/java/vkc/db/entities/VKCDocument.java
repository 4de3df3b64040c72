package vkc.db.entities;

import java.io.Serializable;

/**
 * A document of the archive.
 */
public class VKCDocument implements Serializable {

    public static final int FLAG_PUBLISHED = 1;
    public static final int FLAG_EXPIRED = 2;
    public static final int FLAG_DELETED = 3;

    private Integer documentId;
    private Integer publisherId;
    private String publisherName;

    public Integer getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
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
}
