package vkc.security;

import java.util.Iterator;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCUser;

/**
 * Decides the rights of users on ACLs.
 */
public class PermissionManager {

    /**
     * Users with admin privileges have every right. Otherwise the right must be granted by an
     * entry to everybody ("public"), to the user ("user", "owner") or to a group of the user.
     *
     * @param right 'r' for reading
     */
    public static final boolean hasPermission(VKCAcl acl, VKCUser user, char right) {
        if (user.hasAdminPrivileges()) {
            return true;
        }
        for (Iterator it = acl.getAclEntries().iterator(); it.hasNext();) {
            VKCAclEntry entry = (VKCAclEntry) it.next();
            if (right != 'r' || !entry.getReadRight()) {
                continue;
            }
            String type = entry.getAclType().getName();
            if (type.equals("public")
                    || ((type.equals("user") || type.equals("owner")) && user.getUserId().equals(entry.getAccessorId()))
                    || (type.equals("group") && user.isMemberOf(entry.getAccessorId()))) {
                return true;
            }
        }
        return false;
    }
}
