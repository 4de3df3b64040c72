package vkc.db.entities;

import java.io.Serializable;

/**
 * The kind of accessor an ACL entry grants to: "public" (everybody), "user", "owner", "group",
 * "ldap-user" or "ldap-group"; ACLTYPE of table ACLENTRIES.
 */
public class VKCAclType implements Serializable {

    private String name;

    public VKCAclType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
