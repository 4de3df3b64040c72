package vkc.db.common;

import java.io.Serializable;

/**
 * The state of a document, one of VKCDocument's FLAG_ values (0 while not yet published).
 */
public class DocumentStatus implements Serializable {

    private Integer status;

    public DocumentStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
