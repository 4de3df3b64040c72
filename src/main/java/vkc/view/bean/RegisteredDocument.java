package vkc.view.bean;

import java.io.Serializable;

/**
 * A document a user is registered for: its new versions, and new documents related to it by at
 * least threshold percent, are mailed to the user.
 */
public class RegisteredDocument implements Serializable {

    private Integer documentId;
    private String name;
    /** 1 to 100 */
    private Integer threshold;
    private String subjectForNotification;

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

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public String getSubjectForNotification() {
        return subjectForNotification;
    }

    public void setSubjectForNotification(String subjectForNotification) {
        this.subjectForNotification = subjectForNotification;
    }
}
