package vkc.db.entities;

import java.io.Serializable;

/**
 * A document type of table DOCUMENTTYPES.
 */
public class VKCDocumentType implements Serializable {

    private String extension;

    /**
     * @return the file extension without dot, e.g. "pdf"
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
