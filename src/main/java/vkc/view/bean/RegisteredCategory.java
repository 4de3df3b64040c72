package vkc.view.bean;

import java.io.Serializable;

/**
 * A category a user is registered for: new documents in it, and with includeSubDirs in the
 * categories below it, are mailed to the user.
 */
public class RegisteredCategory implements Serializable {

    private Integer categoryId;
    /** the path of the category from the root, e.g. "root/Contracts" */
    private String name;
    private Boolean includeSubDirs = Boolean.FALSE;
    private String subjectForNotification;

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIncludeSubDirs() {
        return includeSubDirs.booleanValue();
    }

    public void setIncludeSubDirs(Boolean includeSubDirs) {
        this.includeSubDirs = includeSubDirs;
    }

    public String getSubjectForNotification() {
        return subjectForNotification;
    }

    public void setSubjectForNotification(String subjectForNotification) {
        this.subjectForNotification = subjectForNotification;
    }
}
