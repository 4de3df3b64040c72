package vkc.external;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Properties;

import vkc.db.GenericDBImpl;
import vkc.db.VKCDatabase;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDynaAttribute;
import vkc.exception.DBException;
import vkc.util.FileUtils;
import vkc.util.ObjectCloner;
import vkc.util.VKCCoder;
import vkc.view.WebShare;

/**
 * static methods that are used by second level external classes<br>
 * Those methods are used in VKCExternal... and in complex code like macros
 * 
 */
public class VKCExternalUtils {

	/**
	 * used to mark a dynamic attribute in a project that makes it a plm project, the id of the template workspace
	 */
	public static final String DYN_ATTR_PWS_STA_ID = "PWS_STA_ID";

	/**
	 * database
	 */
	private static VKCDatabase database = null;

	/**
	 * initialize database and webshare class
	 * 
	 * @param webpath
	 *            path of vkc web server
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void init(String webpath) throws Exception {
		Properties props = new Properties();
		// vkc.properties
		FileInputStream in = new FileInputStream(webpath + "/WEB-INF/vkc.properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}
		// createProjectFromTemplate uses this static field, so init must run before it.
		database = GenericDBImpl.getInstance(props);
		// license file
		byte[] b = vkc.util.FileUtils.getFileAsByteArray(new File(webpath + "/WEB-INF/license.dat"));
		// license.dat holds base64 text, and the decoded text's bytes are read as a Java object
		// stream.
		ByteArrayInputStream bin = new ByteArrayInputStream(VKCCoder.base64Decode(new String(b)).getBytes());
		ObjectInputStream ois = new ObjectInputStream(bin);
		// The license stream holds two serialized Strings, read in this fixed order: system
		// parameters first, then tab views. Each String is turned into a HashMap by ObjectCloner.
		String s = (String) ois.readObject();
		HashMap systemParameters = (HashMap) ObjectCloner.toObject(s);
		WebShare.setPermanentSystemParameters(systemParameters);
		s = (String) ois.readObject();
		HashMap tabViews = (HashMap) ObjectCloner.toObject(s);
		WebShare.setPermanentTabViews(tabViews);
		WebShare.init(webpath);
		try {
			// init returns only after a fixed ten second pause. An interrupt ends the pause early,
			// and init still returns normally.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * <b>externally visible</b> function to initate a new project based on the previously worked out workspace template
	 * 
	 * @param user
	 *            the user creating the project
	 * @param projectName
	 *            the name of the copied project
	 * @return the new created project
	 * @throws VKCExternalException
	 * @throws DBException
	 */
	public static VKCCategoryDAO createProjectFromTemplate(VKCUserDAO user, String projectName) throws VKCExternalException,
			DBException {
		VKCCategoryDAO rootCategorie = VKCCategoryDAO.retrieveVKCRootCategoryDAO(user);
		VKCDynaAttribute attr = rootCategorie.internalCategory.getDynaAttribute(DYN_ATTR_PWS_STA_ID);
		// Error code 1 means the root category has no template workspace attribute.
		if (attr == null)
			throw new VKCExternalException(1);
		// the attribute value holds the id of the template workspace
		Integer templateId = null;
		try {
			// A value that is not a number leaves templateId null, and null is still passed to
			// copyCategory.
			templateId = Integer.valueOf(attr.getValue());
		} catch (NumberFormatException e) {
			// no valid id, passed on as null
		}
		VKCCategory templateInstance = database.copyCategory(rootCategorie.internalCategory,
				templateId, projectName, true, user.getIntUser());
		return new VKCCategoryDAO(templateInstance);
	}

	/**
	 * manual test that creates a small category structure
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		init("C:/VKC/VKC3/defaultroot");

		VKCUserDAO user = VKCUserDAO.login("Admin", "ADMIN_PASSWORD");
		VKCCategoryDAO parent = VKCCategoryDAO.retrieveVKCCategoryDAO(Integer.valueOf(1),user);
		// create a complete structure

		VKCCategoryDAO cat = new VKCCategoryDAO("Name", "Description", Integer.valueOf(1));
		cat.save(user);
		parent.addSubCategory(cat, user);
		cat.removePublicPermission(user);
		cat.addUserPermission(user, user, true, true, true, true, false, true);
		cat.save(user);
		// cat2 is created under cat, taking cat's id as its parent id.
		VKCCategoryDAO cat2 = new VKCCategoryDAO("Name", "Description", cat.getCategoryId());
		cat2.save(user);
		cat.addSubCategory(cat2, user);
		cat2.addUserPermission(user, user, true, true, true, true, false, true);
		cat2.save(user);
	}
}
