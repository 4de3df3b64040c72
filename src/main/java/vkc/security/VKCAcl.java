package vkc.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The access control list of a category: its entries (VKCAclEntry).
 */
public class VKCAcl implements Serializable {

    private List aclEntries = new ArrayList();

    public List getAclEntries() {
        return aclEntries;
    }

    private Integer aclId;

    public void setAclId(Integer aclId) {
        this.aclId = aclId;
    }
}
