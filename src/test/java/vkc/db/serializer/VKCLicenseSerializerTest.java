/*
 * Tests VKCLicenseSerializer against a database that is reset before each test and starts with one
 * active licence, id 1, holding two texts. save builds a licence with one text under key 3,
 * creator 2 and an end date, then stores it. get reads the licence list and picks one by position:
 * the seeded licence at 0 and the saved one at 1.
 */
package vkc.db.serializer;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import vkc.TestDB;
import vkc.db.entities.VKCLicense;

public class VKCLicenseSerializerTest {

    @Before
    public void setUp() throws Exception {
        TestDB.reset();
    }

    private static VKCLicense save(String text) throws Exception {
        VKCLicense license = new VKCLicense();
        // Key 3 is the entry read back from getTexts.
        license.setLicense(new Integer(3), text);
        license.setCreatorId(new Integer(2));
        license.setValidUntil(Timestamp.valueOf("2030-12-31 00:00:00"));
        VKCLicenseSerializer.saveLicense(license);
        return license;
    }

    private static VKCLicense get(int index) throws Exception {
        return (VKCLicense) VKCLicenseSerializer.retrieveLicenses().get(index);
    }

    @Test
    public void savedLicenceGetsNextIdAndReadsBackWithItsTexts() throws Exception {
        VKCLicense saved = save("Sólo interno");
        // Saving fills in the id, the one after the seeded licence.
        assertEquals(new Integer(2), saved.getLicenseId());
        List licenses = VKCLicenseSerializer.retrieveLicenses();
        assertEquals(2, licenses.size());
        VKCLicense read = get(1);
        assertEquals(saved.getLicenseId(), read.getLicenseId());
        assertEquals(1, read.getTexts().size());
        assertEquals("Sólo interno", read.getTexts().get(new Integer(3)));
        assertEquals(new Integer(2), read.getCreatorId());
        // No start date was set, so it stays null, and a newly saved licence is not active.
        assertNull(read.getValidFrom());
        assertEquals(Timestamp.valueOf("2030-12-31 00:00:00"), read.getValidUntil());
        assertFalse(read.isActive());
        assertEquals(2, get(0).getTexts().size());
    }

    @Test
    public void activatingOneLicenceDeactivatesTheOthers() throws Exception {
        assertTrue(get(0).isActive());
        // Activating the new licence switches the seeded one off.
        VKCLicenseSerializer.setLicenseActive(save("a").getLicenseId());
        assertFalse(get(0).isActive());
        assertTrue(get(1).isActive());
    }

    @Test
    public void deletingRemovesLicenceAndTexts() throws Exception {
        save("b");
        // Deleting id 1 leaves only the saved licence, which moves to index 0.
        VKCLicenseSerializer.deleteLicense(new Integer(1));
        assertEquals(1, VKCLicenseSerializer.retrieveLicenses().size());
        assertEquals("b", get(0).getTexts().get(new Integer(3)));
    }
}
