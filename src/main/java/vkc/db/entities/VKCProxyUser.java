package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A user standing in for another user, with what for and from when until when.
 */
public class VKCProxyUser implements Serializable {

    /**
     * Id of the standing-in user; the user being stood in for is not held here.
     */
    private Integer proxyUserId;
    private String description;
    /**
     * Both bounds are stored as given: no setter compares them, and either may be null.
     */
    private Timestamp validFrom;
    private Timestamp validUntil;

    public Integer getProxyUserId() {
        return proxyUserId;
    }

    public void setProxyUserId(Integer proxyUserId) {
        this.proxyUserId = proxyUserId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
