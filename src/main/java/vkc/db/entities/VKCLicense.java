package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

/**
 * A license text the users are shown: one text per language, an optional validity range, its
 * creator and creation time; new licenses are inactive.
 */
public class VKCLicense implements Serializable {

    private Integer licenseId;
    private Map texts = new TreeMap(); // language id -> text
    private Timestamp validFrom;
    private Timestamp validUntil;
    private Integer creatorId;
    private Timestamp created;
    private boolean active;

    public Integer getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(Integer licenseId) {
        this.licenseId = licenseId;
    }

    /**
     * Sets the text of the language, replacing the one it had.
     */
    public void setLicense(Integer languageId, String text) {
        texts.put(languageId, text);
    }

    /**
     * @return language id to text, in the order of the language ids.
     */
    public Map getTexts() {
        return texts;
    }

    public Timestamp getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Timestamp validFrom) {
        this.validFrom = validFrom;
    }

    public Timestamp getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Timestamp validUntil) {
        this.validUntil = validUntil;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
