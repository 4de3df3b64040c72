/*
 * Builds the user and group edit forms directly and checks what they derive from their fields.
 * Per-proxy values come from dyna values keyed by proxy id, while the typed proxy fields apply
 * only to the current proxy. Group member changes are computed against the members loaded for the
 * group id.
 */
package vkc.administration.form;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import vkc.TestDB;
import vkc.db.entities.VKCProxyUser;

public class EditFormsTest {

    @Test
    public void proxyDetailsInTheFieldsBelongToTheCurrentProxyAndValidityEndsWithItsDay() {
        EditUserForm form = new EditUserForm();
        form.setAddProxyUserIds(new Integer[] { new Integer(1), new Integer(2) });
        form.setDynaValue("proxyDescription_1", "kept");
        // A value that does not parse as a date yields a null validFrom rather than an error.
        form.setDynaValue("proxyValidFrom_1", "no date");
        form.setCurrentProxyUserId(new Integer(2));
        form.setProxyDescription("typed");
        form.setProxyValidFrom("2024-02-29");
        form.setProxyValidUntil("2024-03-01");
        List proxies = form.getProxyUsers();
        VKCProxyUser first = (VKCProxyUser) proxies.get(0);
        VKCProxyUser second = (VKCProxyUser) proxies.get(1);
        assertEquals("kept", first.getDescription());
        assertNull(first.getValidFrom());
        assertEquals("typed", second.getDescription());
        assertEquals("2024-02-29 00:00:00.0", second.getValidFrom().toString());
        // validFrom starts at midnight, and validUntil is moved to the last second of its day.
        assertEquals("2024-03-01 23:59:59.0", second.getValidUntil().toString());
    }

    @Test
    public void groupMembersToAddAndToRemoveAreTheDifferenceToTheLoadedOnes() throws Exception {
        TestDB.reset();
        EditGroupForm form = new EditGroupForm();
        form.setGroupId(new Integer(2));
        form.setAddUserIds(new Integer[] { new Integer(1), new Integer(3) });
        assertEquals(Arrays.asList(new Integer[] { new Integer(1), new Integer(3) }), form.getAddGroupUserIds());
        // Users 1 and 3 are both added, so neither was a loaded member of group 2. User 2 was
        // loaded and is not in the new list, so it is removed.
        assertEquals(Arrays.asList(new Integer[] { new Integer(2) }), form.getRemoveGroupUserIds());
    }
}
