package vkc.administration.form;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;
import org.junit.BeforeClass;
import org.junit.Test;

import vkc.TestDB;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCSubCategory;

public class ImportMaintenanceFormTest {

    @BeforeClass
    public static void seed() throws Exception {
        TestDB.reset();
    }

    private static void choose(LabelValueBean bean, String name, String newName) {
        bean.setLabel(name);
        bean.setValue(newName);
    }

    @Test
    public void takenNamesGetMigUnlessOneIsChosen() throws Exception {
        ImportMaintenanceForm form = new ImportMaintenanceForm();
        form.setImportUserName(new String[] { "admin", "admin_mig" });
        form.setImportGroupName(new String[] { "Staff" });
        assertEquals("admin_mig_mig", form.getNewUserName("admin"));
        assertEquals("Staff_mig", form.getNewGroupName("Staff"));

        choose(form.getUserName(0), "admin", "boss");
        form.setStep(3);
        assertTrue(form.validate(null, null).isEmpty());
        assertEquals("boss", form.getNewUserName("admin"));
        assertEquals(3, form.getStep());
    }

    @Test
    public void nameChosenTwiceOrImportedIsAConflict() throws Exception {
        ImportMaintenanceForm form = new ImportMaintenanceForm();
        form.setImportUserName(new String[] { "admin", "user", "anna" });
        choose(form.getUserName(0), "admin", "boss");
        choose(form.getUserName(1), "user", "boss");
        choose(form.getUserName(2), "user2", "anna");
        form.setStep(3);
        ActionErrors errors = form.validate(null, null);
        assertEquals(1, errors.size());
        assertEquals("boss, anna", ((ActionMessage) errors.get().next()).getValues()[0]);
        assertEquals(2, form.getStep());
    }

    private static VKCCategory category(int id, int parentId, int[] subIds) {
        VKCCategory cat = new VKCCategory();
        cat.setCategoryId(new Integer(id));
        cat.setParentCategoryId(new Integer(parentId));
        for (int i = 0; i < subIds.length; i++) cat.getSubCategories().add(new VKCSubCategory(new Integer(subIds[i])));
        return cat;
    }

    @Test
    public void newIdsLeadToTheFoldersOfTheOldIds() throws Exception {
        ImportMaintenanceForm form = new ImportMaintenanceForm();
        VKCCategory root = category(12, 1, new int[] { 13, 14 }), sub = category(13, 12, new int[] { 15 });
        VKCCategory subsub = category(15, 13, new int[0]), sub2 = category(14, 12, new int[0]);
        form.setImportCategories(new HashSet(Arrays.asList(new VKCCategory[] { subsub, sub2, sub, root })));
        int[][] ids = { { 3, 12 }, { 7, 13 }, { 8, 14 }, { 9, 15 } };
        for (int i = 0; i < ids.length; i++) {
            form.getCategoryIds().put(new Integer(ids[i][0]), new Integer(ids[i][1]));
            form.getCategoryIdsReverse().put(new Integer(ids[i][1]), new Integer(ids[i][0]));
        }
        assertEquals(form.getArchiveDirectoryPath() + File.separator + "3" + File.separator + "7" + File.separator + "9", form.getPath(15));
        ArrayList list = new ArrayList();
        form.sortSet(root, list);
        assertEquals(Arrays.asList(new VKCCategory[] { root, sub, subsub, sub2 }), list);
    }
}
