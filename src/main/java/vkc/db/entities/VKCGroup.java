/*
 * Mutable bean for a user group: identity, name and description, account and admin flags, a
 * validity window, audit data (creator, last changer, last change and creation times) and a list
 * of member ids. No method checks or relates the values; each setter stores what it is given. The
 * member id list is held by reference, so changes the caller later makes to it show through the
 * getter.
 */
package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

/**
 * A group of users.
 */
public class VKCGroup implements Serializable {

    private Integer groupId;
    private String name;
    private String description;
    /**
     * Primitive booleans default to false and cannot be null, unlike the Integer ids and the
     * Timestamps, which stay null until set.
     */
    private boolean accountValid;
    private boolean adminPrivileges;
    private Timestamp validFrom;
    private Timestamp validUntil;
    private Integer creatorId;
    private Integer lastChangerId;
    private Timestamp lastChanged;
    /**
     * A raw List: nothing here checks the element types, and it is null until setGroupUserIds is
     * called.
     */
    private List groupUserIds;

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getAccountValid() {
        return accountValid;
    }

    public void setAccountValid(boolean accountValid) {
        this.accountValid = accountValid;
    }

    /**
     * Named has rather than is or get, so JavaBeans introspection finds no readable
     * adminPrivileges property; callers must call this method directly.
     */
    public boolean hasAdminPrivileges() {
        return adminPrivileges;
    }

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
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

    public Integer getLastChangerId() {
        return lastChangerId;
    }

    public void setLastChangerId(Integer lastChangerId) {
        this.lastChangerId = lastChangerId;
    }

    public Timestamp getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Timestamp lastChanged) {
        this.lastChanged = lastChanged;
    }

    public List getGroupUserIds() {
        return groupUserIds;
    }

    public void setGroupUserIds(List groupUserIds) {
        this.groupUserIds = groupUserIds;
    }

    /**
     * Null until setCreated; it is stored apart from lastChanged and is not set by any other
     * method.
     */
    private Timestamp created;

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }
}
