package vkc.external;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCAclType;
import vkc.db.entities.VKCCategory;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.view.WebShare;

/**
 * A category of the external API. Name, description, parent and the rights are changed on the
 * object and written by save.
 */
public class VKCCategoryDAO {

	/**
	 * the id of the root category
	 */
	public static final Integer ROOT_CATEGORY_ID = new Integer(1);

	VKCCategory internalCategory;

	/**
	 * A new category below the parent, readable by everybody until removePublicPermission; save
	 * writes it.
	 */
	public VKCCategoryDAO(String name, String description, Integer parentId) {
		internalCategory = new VKCCategory();
		internalCategory.setName(name);
		internalCategory.setDescription(description);
		internalCategory.setParentCategoryId(parentId);
		VKCAclEntry entry = new VKCAclEntry();
		entry.setAclType(new VKCAclType("public"));
		entry.setReadRight(true);
		internalCategory.getAcl().getAclEntries().add(entry);
	}

	public VKCCategoryDAO(VKCCategory category) {
		internalCategory = category;
	}

	public static VKCCategoryDAO retrieveVKCRootCategoryDAO(VKCUserDAO user) throws DBException {
		return retrieveVKCCategoryDAO(ROOT_CATEGORY_ID, user);
	}

	public static VKCCategoryDAO retrieveVKCCategoryDAO(Integer categoryId, VKCUserDAO user) throws DBException {
		return new VKCCategoryDAO(VKCCategorySerializer.retrieveCategory(categoryId));
	}

	public Integer getCategoryId() {
		return internalCategory.getCategoryId();
	}

	/**
	 * Writes the category: a new one gets its id and the user as creator, an existing one its
	 * name, description, parent and rights anew, the user as last changer.
	 */
	public void save(VKCUserDAO user) throws DBException {
		Integer userId = user.getIntUser().getUserId();
		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = WebShare.database.getConnection();
			if (internalCategory.getCategoryId() == null) {
				internalCategory.setCategoryId(DBHelper.getNewId(conn, "Categories", "categoryId"));
				internalCategory.setCreatorId(userId);
				internalCategory.setCreated(new Date());
				for (Iterator it = internalCategory.getAcl().getAclEntries().iterator(); it.hasNext();) {
					((VKCAclEntry) it.next()).setCreatorId(userId);
				}
				VKCCategorySerializer.importCategory(Collections.singletonList(internalCategory), conn);
			} else {
				internalCategory.setLastChangerId(userId);
				internalCategory.setLastChanged(new Date());
				pStmt = conn.prepareStatement("UPDATE CATEGORIES SET NAME = ?, PARENTCATEGORYID = ?, LASTCHANGERID = ?, LASTCHANGED = ? WHERE CATEGORYID = ?");
				pStmt.setString(1, internalCategory.getName());
				pStmt.setObject(2, internalCategory.getParentCategoryId());
				pStmt.setInt(3, userId.intValue());
				pStmt.setTimestamp(4, new Timestamp(internalCategory.getLastChanged().getTime()));
				pStmt.setInt(5, internalCategory.getCategoryId().intValue());
				pStmt.executeUpdate();
				DBHelper.deleteEntry(conn, "ACLENTRIES", "CATEGORYID", internalCategory.getCategoryId());
				VKCCategorySerializer.insertAclEntries(internalCategory, conn);
			}
			DBHelper.close(pStmt);
			pStmt = conn.prepareStatement("UPDATE CATEGORIES SET DESCRIPTION = ? WHERE CATEGORYID = ?");
			pStmt.setString(1, internalCategory.getDescription());
			pStmt.setInt(2, internalCategory.getCategoryId().intValue());
			pStmt.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			DBHelper.rollBack(conn);
			VKCLogManager.errorLog(VKCCategoryDAO.class, "", e.getMessage(), e);
			throw new DBException(e);
		} finally {
			DBHelper.close(pStmt);
			DBHelper.close(conn);
		}
	}

	/**
	 * Moves the category below this one and saves it.
	 */
	public void addSubCategory(VKCCategoryDAO subCategory, VKCUserDAO user) throws DBException {
		subCategory.internalCategory.setParentCategoryId(getCategoryId());
		subCategory.save(user);
	}

	/**
	 * Drops the right of everybody to read the category.
	 */
	public void removePublicPermission(VKCUserDAO user) {
		for (Iterator it = internalCategory.getAcl().getAclEntries().iterator(); it.hasNext();) {
			if ("public".equals(((VKCAclEntry) it.next()).getAclType().getName())) {
				it.remove();
			}
		}
	}

	/**
	 * Grants the accessor rights on the category. The ACL of this application knows the read right
	 * alone, so of the rights only read is kept.
	 */
	public void addUserPermission(VKCUserDAO user, VKCUserDAO accessor, boolean read, boolean write, boolean delete,
			boolean publish, boolean admin, boolean notify) {
		VKCAclEntry entry = new VKCAclEntry();
		entry.setAclType(new VKCAclType("user"));
		entry.setAccessorId(accessor.getIntUser().getUserId());
		entry.setCreatorId(user.getIntUser().getUserId());
		entry.setReadRight(read);
		internalCategory.getAcl().getAclEntries().add(entry);
	}
}
