package vkc.db.entities;

import java.io.Serializable;

/**
 * One row of table ACLENTRIES: a right on a category granted to an accessor (a user or group id
 * by the ACL type, none for "public").
 */
public class VKCAclEntry implements Serializable {

    private VKCAclType aclType;
    private Integer accessorId;
    private Integer creatorId;
    private boolean readRight;

    public VKCAclType getAclType() {
        return aclType;
    }

    public void setAclType(VKCAclType aclType) {
        this.aclType = aclType;
    }

    public Integer getAccessorId() {
        return accessorId;
    }

    public void setAccessorId(Integer accessorId) {
        this.accessorId = accessorId;
    }

    /**
     * @return the user who granted the right
     */
    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public boolean getReadRight() {
        return readRight;
    }

    public void setReadRight(boolean readRight) {
        this.readRight = readRight;
    }
}
