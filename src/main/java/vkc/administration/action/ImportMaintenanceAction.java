/*
 * Imports an uploaded export archive of categories, documents, groups, users and search queries
 * into the database as a multi-step Struts action. execute admits only administrators or users who
 * manage their own users, and it calls handleImportAction when the request carries action.import.
 * That method moves the form's step from unpacking and name-conflict detection, through reloading
 * the exported objects, to a final pass. The final pass assigns new ids, remaps every cross
 * reference through the form's old-to-new id maps, stores document content in the archive and
 * writes all rows on one connection committed at the end. The form carries the step, import lists,
 * conflict names and id maps between requests, and readObjects and createXStream deserialize the
 * objects file.
 */
package vkc.administration.action;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

import vkc.administration.form.ImportMaintenanceForm;
import vkc.db.common.ConversionStatus;
import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCDynUserAttribute;
import vkc.db.entities.VKCDynaAttribute;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCMigrationObjects;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCSubCategory;
import vkc.db.entities.VKCUser;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.db.serializer.VKCUserRegSearchQuerySerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.messenger.mail.UserDocMailsPopulator;
import vkc.misc.ArchiveCategory;
import vkc.misc.MailUtils;
import vkc.misc.TemplateParser;
import vkc.misc.VKCLogManager;
import vkc.security.VKCAcl;
import vkc.util.FileUtils;
import vkc.util.ServletUtils;
import vkc.util.StringUtils;
import vkc.util.VKCCoder;
import vkc.util.VKCStringUtils;
import vkc.util.treeview.TreeViewManager;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;

/**
 *
 * This action handles the import from export file.
 *
 */
public final class ImportMaintenanceAction extends SystemMaintenanceAction {

	/**
	 * Gives an information if the user has no admin privileges - shows this on a
	 * info page
	 */
	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");

	/**
	 * Handles import
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		// The action form carries the whole import state across requests: the current step, the
		// deserialized import lists and the old-to-new id maps.
		ImportMaintenanceForm form = (ImportMaintenanceForm) actionForm;
		VKCUser user = form.getUser();
		// Only administrators or users allowed to manage their own users may import; everyone else
		// gets the info page with the access-denied message key.
		if (user.hasAdminPrivileges() || user.getManageOwnUsers()) {
			// The import runs only when the submit parameter action.import is present; a plain
			// request just falls through to the initialize handling below.
			if (request.getParameter("action.import") != null) {
				try {
					// A DBException is logged and swallowed, so the request still ends on the
					// normal initialize forward rather than an error page.
					this.handleImportAction(form, request);
				} catch (DBException e) {
					VKCLogManager.errorLog(this, "3", "The import failed!",
							e);
					e.printStackTrace();
				}
			}
			// Runs after an import attempt as well as on plain requests, so the page is rebuilt
			// from the form state that handleImportAction left behind.
			return this.handleInitializeAction(form, request);
		} else {
			// The value is a message key, not display text; the info page resolves it.
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}
	}

	/**
	 * Do the import of categories, documents, groups and users and push all to
	 * the database
	 *
	 * @param form The action form
	 * @param request The servlet request
	 * @throws ServletException
	 * @throws DBException
	 */
	private void handleImportAction(ImportMaintenanceForm form, HttpServletRequest request)
			throws ServletException, DBException {
		// Set during the category parent pass to the imported category whose parent is not among
		// the imported ones; the finally block uses it to find the unpacked directory to remove.
		VKCCategory root = null;
		// Stays empty unless root is known, which keeps the directory deletion in the finally
		// block from running when the import failed before the category pass.
		String rootName = "";
		Connection conn = null;
		// Collects new users whose login name collided and was renamed and who were given a
		// generated password; after the commit each one is mailed the new credentials.
		Set notSendedForUser = new HashSet();

		VKCLogManager.migrationLog(form.getUser().getFullName(), " Started import!");

		// step 1: unzip, step 2: change names, step 3: save to database
		if (form.getStep() == 1) {
			// unzip reports its problems as ActionErrors; only an empty result lets conflict
			// detection run, otherwise the errors are saved and the step stays 1.
			ActionErrors errors = form.unzip();
			if (errors.isEmpty()) {
				// With self name generation the form renames clashing users and groups itself, so
				// no conflict page is needed and the import goes straight to step 3.
				if (!form.isSelfNameGen()) {
					form.setUserConflictNames(new ArrayList());
					Iterator iterUser = form.getImportUser().iterator();
					LabelValueBean conflictName = null;
					while (iterUser.hasNext()) {
						VKCUser user = (VKCUser) iterUser.next();
						// Each imported login name already present in the database becomes a
						// label/value pair for the conflict list, with the name as both label and
						// value.
						if (VKCUserSerializer.isUserExistent(user.getUser())) {
							conflictName = new LabelValueBean(user.getUser(), user.getUser());
							form.getUserConflictNames().add(conflictName);
						}
					}
					form.setGroupConflictNames(new ArrayList());
					Iterator itergroup = form.getImportGroups().iterator();
					while (itergroup.hasNext()) {
						VKCGroup group = (VKCGroup) itergroup.next();
						if (VKCGroupSerializer.isGroupExistent(group.getName())) {
							conflictName = new LabelValueBean(group.getName(), group.getName());
							form.getGroupConflictNames().add(conflictName);
						}
					}
					// Step 3 is chosen only when neither users nor groups clash; any clash sends
					// the user to step 2 to resolve names first.
					if (form.getGroupConflictNames().isEmpty() && form.getUserConflictNames().isEmpty()) {
						form.setStep(3);
					} else {
						form.setStep(2);
					}
				} else {
					form.setStep(3);
				}
			} else {
				this.saveErrors(request, errors);
			}
		}

		else if (form.getStep() == 2) {
			// Step 2 reloads the objects file and replaces every import list on the form, so step
			// 3 works on freshly deserialized objects rather than ones altered earlier.
			File objects = new File(form.getPathForObjects());
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(objects);
				XStream xstream = createXStream();
				VKCMigrationObjects migrationObjects = (VKCMigrationObjects) xstream.fromXML(fis);

				form.setImportCategories(migrationObjects.getMigrationCategories());
				form.setImportDocuments(migrationObjects.getMigrationDocuments());
				form.setImportGroups(migrationObjects.getMigrationGroups());
				form.setImportUser(migrationObjects.getMigrationUsers());
				form.setImportQueries(migrationObjects.getMigrationCategoryQueries());
				form.setImportUserQueries(migrationObjects.getMigrationUserQueries());
				fis.close();
			} catch (FileNotFoundException e) {
				VKCLogManager.errorLog(this, "1",
						"Can't find the importfile!", e);
				VKCLogManager.migrationLog(this, "Can't find the importfile!");
			} catch (IOException e) {
				VKCLogManager.errorLog(this, "2",
						"Exception by read importfile!", e);
				VKCLogManager.migrationLog(e, "Exception by read importfile!");
			} finally {
				FileUtils.closeInputStream(fis);
			}
			// The step is set to 3 even if reading the file failed, because the following separate
			// if then runs the database step in this same request.
			form.setStep(3);
		}

		// This is a separate if, not an else-if, so a request that step 1 or step 2 has just moved
		// to step 3 saves to the database without another round trip.
		if (form.getStep() == 3) {
			try {

				this.readObjects(form);

				// One connection is used for all id generation and all inserts; it is committed
				// once near the end and rolled back in the catch, so the import succeeds or fails
				// as a whole.
				conn = WebShare.database.getConnection();
				Iterator iterGroups = form.getImportGroups().iterator();
				while (iterGroups.hasNext()) {
					VKCGroup group = (VKCGroup) iterGroups.next();

					// A group merges into an existing one only when names are user-chosen, its
					// name exists, and the name chosen for it in the conflict map also exists.
					if (!form.isSelfNameGen()
							&& VKCGroupSerializer.isGroupExistent(group.getName())
							&& VKCGroupSerializer
									.isGroupExistent((String) form.getConflictGroupNames().get(group.getName()))) {

						VKCGroup alterGroup = VKCGroupSerializer
								.retrieveGroup((String) form.getConflictGroupNames().get(group.getName()));
						
						// A merged group is not created; its export id is mapped to the existing
						// group's id so users and ACL entries referring to it land on that group.
						form.getGroupIds().put(group.getGroupId(), alterGroup.getGroupId());
					} else {
						// Every group that is created loses admin privileges, whatever the export
						// said.
						group.setAdminPrivileges(Boolean.FALSE);
						group.setLastChangerId(form.getUser().getUserId());

						if (VKCGroupSerializer.isGroupExistent(group.getName())) {
							// A clashing name is replaced by the form's generated name, which is
							// also recorded in the form's import group name array.
							group.setName(form.getNewGroupName(group.getName()));
							form.addImportName(form.getImportGroupName(), group.getName());
						}
						Integer alteGroupId = group.getGroupId();
						// The new id comes from DBHelper for table Groups; the export id is kept
						// first so the map entry old to new can be made afterwards.
						group.setGroupId(DBHelper.getNewId(conn, "Groups", "groupId"));
						form.getGroupIds().put(alteGroupId, group.getGroupId());
					}
				}

				Set changedUsers = new HashSet();
				Iterator iterUser = form.getImportUser().iterator();
				while (iterUser.hasNext()) {
					VKCUser user = (VKCUser) iterUser.next();
					// Users are matched the same way as groups: only if names are user-chosen and
					// both the imported name and its chosen replacement exist is the user merged
					// into that existing account.
					if (!form.isSelfNameGen()
							&& VKCUserSerializer.isUserExistent(user.getUser())
							&& VKCUserSerializer.isUserExistent(
									(String) form.getConflictUserNames().get(user.getUser()))) {

						VKCUser alterUser = VKCUserSerializer
								.retrieveUser((String) form.getConflictUserNames().get(user.getUser()));

						form.getUserIds().put(user.getUserId(), alterUser.getUserId());

						// The imported user's dynamic attributes move to the existing account,
						// renamed with the suffix _migration so they stay distinct from that
						// account's own attributes.
						Iterator iterDynUserAttr = user.getDynaAttributes().iterator();
						while (iterDynUserAttr.hasNext()) {
							VKCDynUserAttribute attr = (VKCDynUserAttribute) iterDynUserAttr.next();
							attr.setUserId(alterUser.getUserId());
							attr.setName(attr.getName() + "_migration");
							alterUser.addDynaAttribute(attr);
						}

						// Management flags are only ever switched on for the existing account,
						// never off, so a merge can widen but never narrow its rights.
						if (user.getManageOwnGroups()) {
							alterUser.setManageOwnGroups(true);
						}
						if (user.getManageOwnUsers()) {
							alterUser.setManageOwnUsers(true);
							if (user.isManageOwnUsersSystemViews()) {
								alterUser.setManageOwnUsersSystemViews(true);
							}
						}
						if (user.isManageVirtualDocumentQueries()) {
							alterUser.setManageVirtualDocumentQueries(true);
						}
						if (user.getManageOwnProxies()) {
							alterUser.setManageOwnProxies(true);
						}

						user.setLastChanged(new Timestamp(System.currentTimeMillis()));
						user.setLastChangerId(form.getUser().getUserId());

						// Each group of the imported user is translated through the group id map;
						// groups with no mapping are dropped. An existing group the account lacks
						// is added as loaded; otherwise the export group object is given the new
						// id.
						Set newUserGroups = new HashSet();
						Iterator iterUserGroups = user.getGroups().iterator();
						while (iterUserGroups.hasNext()) {
							VKCGroup group = (VKCGroup) iterUserGroups.next();
							if (form.getGroupIds().containsKey(group.getGroupId())) {
								Integer groupNewId = (Integer) form.getGroupIds().get(group.getGroupId());
								VKCGroup userGroup = VKCGroupSerializer.retrieveGroup(groupNewId);
								if (userGroup != null && !(alterUser.getGroups().contains(userGroup))) {
									newUserGroups.add(userGroup);
								} else {
									group.setGroupId(groupNewId);
									newUserGroups.add(group);
								}
							}
						}
						alterUser.getGroups().addAll(newUserGroups);
						changedUsers.add(alterUser);
						// The imported user is removed from the import list and the existing
						// account is collected instead; they are added back after the loop so this
						// loop does not visit them.
						iterUser.remove();
					} else {
						Integer alteUserId = user.getUserId();
						// A user that is not merged gets a new id from table Users, loses all
						// licenses, and has its export id mapped to the new id.
						user.setUserId(DBHelper.getNewId(conn, "Users", "userId"));
						user.getLicense().clear();
						form.getUserIds().put(alteUserId, user.getUserId());

						// The export id is kept on the new user as the dynamic attribute UserId
						// before migration, so the link to the export survives the renumbering.
						VKCDynUserAttribute alteId = new VKCDynUserAttribute();
						alteId.setName("UserId before migration");
						alteId.setValue(alteUserId.toString());
						alteId.setUserId(user.getUserId());
						alteId.setAutorization(new Integer(1));

						user.addDynaAttribute(alteId);

						// A clashing login name is kept as the attribute Username before migration
						// and replaced by the form's generated name before the password is built
						// from it.
						if (VKCUserSerializer.isUserExistent(user.getUser())) {
							VKCDynUserAttribute alterUserName = new VKCDynUserAttribute();
							alterUserName.setName("Username before migration");
							alterUserName.setValue(user.getUser());
							alterUserName.setUserId(user.getUserId());
							alterUserName.setAutorization(new Integer(1));
							user.addDynaAttribute(alterUserName);

							user.setUser(form.getNewUserName(user.getUser()));
							form.addImportName(form.getImportUserName(), user.getUser());

							// RandomStringUtils draws 8 characters, letters and digits only, from
							// a SecureRandom.
							String password = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());

							// The stored password is the Base64 form of the MD5 digest of the new
							// login name followed by the clear password, both taken as ISO-8859-1
							// bytes; the clear password is kept on the user only for the
							// notification mail.
							byte[] md5Bytes = (user.getUser() + password).getBytes("ISO-8859-1");
							MessageDigest digest = MessageDigest.getInstance("MD5");
							digest.reset();
							digest.update(md5Bytes);
							byte[] fingerPrint = digest.digest();
							fingerPrint = VKCCoder.base64Encode(fingerPrint);
							String md5Password = new String(fingerPrint, "ISO-8859-1");
							user.setPasswordChanged(false);
							user.setPassword(md5Password);
							user.setClearPassword(password);
							user.setPasswordChangedTs(new Timestamp(System.currentTimeMillis()));

							notSendedForUser.add(user);
						}
						// A created user never keeps admin privileges, and its registrations of
						// categories, documents and queries are cleared rather than remapped.
						user.setAdminPrivileges(false);

						user.setRegisteredCategories(null);
						user.setRegisteredDocuments(null);
						user.setRegisteredQueries(null);

						// Groups are remapped as for merged users: the stored group when one
						// exists under the new id, otherwise the export group object given that
						// id; unmapped groups are dropped.
						Set newUserGroups = new HashSet();
						Iterator iterUserGroups = user.getGroups().iterator();
						while (iterUserGroups.hasNext()) {
							VKCGroup group = (VKCGroup) iterUserGroups.next();
							if (form.getGroupIds().containsKey(group.getGroupId())) {
								Integer groupNewId = (Integer) form.getGroupIds().get(group.getGroupId());
								VKCGroup newGroup = VKCGroupSerializer.retrieveGroup(groupNewId);
								if (newGroup != null) {
									newUserGroups.add(newGroup);
								} else {
									group.setGroupId(groupNewId);
									newUserGroups.add(group);
								}
							}
						}
						// A user left with no mapped groups gets null rather than an empty set.
						if (newUserGroups.isEmpty()) {
							newUserGroups = null;
						}
						user.setGroups(newUserGroups);

						// All dynamic attributes, including the two just added, are pointed at the
						// new user id.
						Iterator iterDynUserAttr = user.getDynaAttributes().iterator();
						while (iterDynUserAttr.hasNext()) {
							VKCDynUserAttribute attr = (VKCDynUserAttribute) iterDynUserAttr.next();
							attr.setUserId(user.getUserId());
						}
					}
				}
				// Brings the merged existing accounts into the import list, so later passes and
				// importUser handle them with the other users.
				form.getImportUser().addAll(changedUsers);

				iterGroups = form.getImportGroups().iterator();
				Set changedGroups = new HashSet();
				while (iterGroups.hasNext()) {
					VKCGroup group = (VKCGroup) iterGroups.next();

					// Members keep only the imported users, under their new ids.
					Set userIds = new HashSet();
					Iterator iterUserIds = group.getGroupUserIds().iterator();
					while (iterUserIds.hasNext()) {
						Object userId = iterUserIds.next();
						if (form.getUserIds().containsKey(userId)) {
							userIds.add(form.getUserIds().get(userId));
						}
					}
					group.setGroupUserIds(new ArrayList(userIds));
					// Creator data is rewritten only for groups whose name is not yet in the
					// database, that is the ones to be created; an unknown creator becomes the
					// importing user with the current time.
					if (!VKCGroupSerializer.isGroupExistent(group.getName())) {
						if (form.getUserIds().containsKey(group.getCreatorId())) {
							group.setCreatorId(
									(Integer) form.getUserIds().get(group.getCreatorId()));
						} else {
							group.setCreatorId(form.getUser().getUserId());
							group.setCreated(new Timestamp(System.currentTimeMillis()));
						}
					}
					// A last changer that was imported is mapped to its new id; otherwise the
					// importing user and the current time are recorded.
					if (form.getUserIds().containsKey(group.getLastChangerId())) {
						group.setLastChangerId((Integer) form.getUserIds().get(group.getLastChangerId()));
					} else {
						group.setLastChangerId(form.getUser().getUserId());
						group.setLastChanged(new Timestamp(System.currentTimeMillis()));
					}
					// A group whose name still exists and has an entry in the conflict names is
					// either merged, its new member ids added to the existing group, or renamed to
					// the chosen name when that name is free.
					if ((VKCGroupSerializer.isGroupExistent(group.getName())
							&& form.getConflictGroupNames().containsKey(group.getName()))) {

								if(VKCGroupSerializer.isGroupExistent((String) form.getConflictGroupNames().get(group.getName()))) {
									VKCGroup alterGroup = VKCGroupSerializer
											.retrieveGroup((String) form.getConflictGroupNames().get(group.getName()));
									alterGroup.getGroupUserIds().addAll(group.getGroupUserIds());
									changedGroups.add(alterGroup);
									// Merged groups leave the import list and the existing groups
									// take their place after the loop, so importGroup later stores
									// the existing group with its added members.
									iterGroups.remove();
								}else {
									group.setName((String) form.getConflictGroupNames().get(group.getName()));
								}
							}
				}
				form.getImportGroups().addAll(changedGroups);

				iterUser = form.getImportUser().iterator();
				while (iterUser.hasNext()) {
					VKCUser user = (VKCUser) iterUser.next();
					// Users whose name exists here (the merged accounts added back above) always
					// get the importing user as last changer; others keep a mapped last changer or
					// fall back to the importing user.
					if (VKCUserSerializer.isUserExistent(user.getUser())) {
						user.setLastChanged(new Timestamp(System.currentTimeMillis()));
						user.setLastChangerId(form.getUser().getUserId());
					} else if (form.getUserIds().containsKey(user.getLastChangerId())) {
						user.setLastChangerId((Integer) form.getUserIds().get(user.getLastChangerId()));
					} else {
						user.setLastChanged(new Timestamp(System.currentTimeMillis()));
						user.setLastChangerId(form.getUser().getUserId());
					}
					// Creator data is only rewritten for users that will be created; an unmapped
					// creator becomes the importing user with the current time.
					if (!VKCUserSerializer.isUserExistent(user.getUser())) {
						if (form.getUserIds().containsKey(user.getCreatorId())) {
							user.setCreatorId((Integer) form.getUserIds().get(user.getCreatorId()));
						} else {
							user.setCreated(new Timestamp(System.currentTimeMillis()));
							user.setCreatorId(form.getUser().getUserId());
						}
					}
				}

				Iterator iterCategories = form.getImportCategories().iterator();
				while (iterCategories.hasNext()) {
					VKCCategory category = (VKCCategory) iterCategories.next();

					// Each category keeps its export id as the dynamic attribute Id before
					// migration before it is renumbered from table Categories.
					VKCDynaAttribute alteId = new VKCDynaAttribute();
					alteId.setName("Id before migration");
					alteId.setValue(category.getCategoryId().toString());
					Integer newId = DBHelper.getNewId(conn, "Categories", "categoryId");
					category.getDynaAttributes().add(alteId);
					form.getCategoryIds().put(category.getCategoryId(), newId);
					// The reverse map from new id to export id is what lets the finally block find
					// the unpacked directory of the root category.
					form.getCategoryIdsReverse().put(newId,category.getCategoryId());
					category.setCategoryId(newId);
					// Last accessor and last changer are mapped to imported users where possible;
					// otherwise both id and timestamp are cleared rather than pointing at the
					// importing user.
					if ((category.getLastAccessorId() != null)
							&& form.getUserIds().containsKey(category.getLastAccessorId())) {
						category.setLastAccessorId((Integer) form.getUserIds().get(category.getLastAccessorId()));
					} else {
						category.setLastAccessorId(null);
						category.setLastAccessed(null);
					}

					if ((category.getLastChangerId() != null)
							&& form.getUserIds().containsKey(category.getLastChangerId())) {
						category.setLastChangerId((Integer) form.getUserIds().get(category.getLastChangerId()));
					} else {
						category.setLastChanged(null);
						category.setLastChangerId(null);
					}

					// ACL entries are rewritten in place: the creator falls back to the importing
					// user, and entries of type group, user or owner survive only when their
					// accessor was imported, under its new id.
					VKCAcl acl = category.getAcl();
					acl.setAclId(null);
					Iterator iterAclEntries = acl.getAclEntries().iterator();
					while (iterAclEntries.hasNext()) {
						VKCAclEntry entry = (VKCAclEntry) iterAclEntries.next();
						if (form.getUserIds().containsKey(entry.getCreatorId())) {
							entry.setCreatorId((Integer) form.getUserIds().get(entry.getCreatorId()));
						} else {
							entry.setCreatorId(form.getUser().getUserId());
						}
						if (entry.getAclType().getName().equals("group")) {
							if (form.getGroupIds().containsKey(entry.getAccessorId())) {
								entry.setAccessorId((Integer) form.getGroupIds().get(entry.getAccessorId()));
							} else {
								iterAclEntries.remove();
							}

						}
						if (entry.getAclType().getName().equals("user")) {
							if (form.getUserIds().containsKey(entry.getAccessorId())) {
								entry.setAccessorId((Integer) form.getUserIds().get(entry.getAccessorId()));
							} else {
								iterAclEntries.remove();
							}

						}

						if (entry.getAclType().getName().equals("owner")) {
							if (form.getUserIds().containsKey(entry.getAccessorId())) {
								entry.setAccessorId((Integer) form.getUserIds().get(entry.getAccessorId()));
							} else {
								iterAclEntries.remove();
							}

						}

						// LDAP-based entries are always dropped, since they refer to directory
						// accounts rather than imported users or groups.
						if (entry.getAclType().getName().equals("ldap-group")) {
							iterAclEntries.remove();
						}

						if (entry.getAclType().getName().equals("ldap-user")) {
							iterAclEntries.remove();
						}
					}
					// An unmapped or missing creator becomes the importing user, and the creation
					// date is then reset to now.
					if ((category.getCreatorId() != null) && form.getUserIds().containsKey(category.getCreatorId())) {
						category.setCreatorId((Integer) form.getUserIds().get(category.getCreatorId()));
					} else {
						category.setCreatorId(form.getUser().getUserId());
						category.setCreated(new Date());
					}

				}

				// Parents are remapped in a second pass because a child may come before its parent
				// in the list, and only after the first pass does every category have its new id.
				iterCategories = form.getImportCategories().iterator();
				while (iterCategories.hasNext()) {
					VKCCategory cat = (VKCCategory) iterCategories.next();
					if ((cat.getParentCategoryId() != null)
							&& form.getCategoryIds().containsKey(cat.getParentCategoryId())) {
						cat.setParentCategoryId((Integer) form.getCategoryIds().get(cat.getParentCategoryId()));
					} else {
						// A category whose parent was not exported becomes the root and is hung
						// under the category chosen in the form; if several qualify, root ends up
						// as the last one met.
						root = cat;
						cat.setParentCategoryId(form.getCategoryId());
					}
					Iterator iterSubCat = cat.getSubCategories().iterator();
					while (iterSubCat.hasNext()) {
						VKCSubCategory subCat = (VKCSubCategory) iterSubCat.next();
						// Sub-category links are translated through the category map; an id
						// missing from it maps to null.
						subCat.setSubCategoryId((Integer) form.getCategoryIds().get(subCat.getSubCategoryId()));
					}
					// Category document lists are emptied, since documents are imported separately
					// and linked through their own category ids.
					cat.setDocuments(new ArrayList());
				}

				Iterator iterDocuments = form.getImportDocuments().iterator();
				while (iterDocuments.hasNext()) {
					VKCDocument doc = (VKCDocument) iterDocuments.next();

					// Documents keep their export id as Id before migration, receive a new id from
					// the Documents table and drop additional formats; the export id is kept in
					// oldId because it is part of the content file name.
					VKCDynaAttribute alteId = new VKCDynaAttribute();
					alteId.setName("Id before migration");
					alteId.setValue(doc.getDocumentId().toString());
					doc.addDynaAttribute(alteId);
					Integer oldId = doc.getDocumentId();
					Integer newId = DBHelper.getNewId(conn, "Documents", "DocumentId");
					form.getDocumentIds().put(doc.getDocumentId(), newId);
					doc.setDocumentId(newId);
					doc.setAdditionalDocumentFormats(new ArrayList());
					if ((doc.getLastAccessorId() != null) && form.getUserIds().containsKey(doc.getLastAccessorId())) {
						doc.setLastAccessorId((Integer) form.getUserIds().get(doc.getLastAccessorId()));
					} else {
						doc.setLastAccessorId(null);
						doc.setLastAccessed(null);
					}
					if ((doc.getLastChangerId() != null) && form.getUserIds().containsKey(doc.getLastChangerId())) {
						doc.setLastChangerId((Integer) form.getUserIds().get(doc.getLastChangerId()));
					} else {
						doc.setLastChanged(null);
						doc.setLastChangerId(null);
					}

					// A publisher that was not imported is replaced by the importing user, and the
					// publish date is reset to now.
					if ((doc.getPublisherId() != null) && form.getUserIds().containsKey(doc.getPublisherId())) {
						doc.setPublisherId((Integer) form.getUserIds().get(doc.getPublisherId()));
					} else {
						doc.setPublished(new Date());
						doc.setPublisherId(form.getUser().getUserId());
					}

					if (doc.getCategoryId() != null) {
						// The category id is translated through the map; an id missing from it
						// becomes null.
						doc.setCategoryId((Integer) form.getCategoryIds().get(doc.getCategoryId()));
					}

					String docTypeExtension = doc.getDocumentType().getExtension();

					// For file documents the content directory is the path of the new category,
					// or, for a document without category, the category named in its CategoryId
					// dynamic attribute, which is then removed.
					if (doc.isFile()) {
						String pfad = null;
						if (doc.getCategoryId() != null) {
							pfad = form.getPath(doc.getCategoryId());
						} else {

							VKCDynaAttribute attr = doc.getDynaAttribute("CategoryId");
							if (attr != null) {
								pfad = form.getPath((Integer) form.getCategoryIds().get(new Integer(attr.getValue())));
								doc.getDynaAttributes().remove(attr);
							}
						}

						File tempFile = null;
						String fileName = ArchiveCategory.docName2PathName(doc.getName());

						// The content file name carries version and export id before the
						// extension. For path name report.pdf, version 2, export id 17 and type
						// extension pdf this gives report-Version-2-Id-17.pdf; with type extension
						// ? the original extension is kept, and a name ending in a dot or without
						// one gets the suffix appended.
						int i = fileName.lastIndexOf('.');
						if (i > -1) {
							if (fileName.endsWith(".")) {
								fileName = fileName + "-Version-" + doc.getVersionNo() + "-Id-" + oldId;
							} else {
								fileName = fileName.substring(0, i) + "-Version-" + doc.getVersionNo() + "-Id-" + oldId
										+ "." + ((docTypeExtension.equals("?")) ? fileName.substring(i + 1, fileName.length())
												: docTypeExtension);
							}
						} else {
							fileName = fileName + "-Version-" + doc.getVersionNo() + "-Id-" + oldId;
						}

						// XML entities in the built name are decoded before it is joined with the
						// directory.
						tempFile = new File(pfad, VKCStringUtils.decodeXmlEntities(fileName));

						FileInputStream is = null;
						try {
							is = new FileInputStream(tempFile);
							// The archive stores the stream and returns the id under which the
							// document's content is kept.
							doc.setArchiveId(WebShare.archive.store(is));
							is.close();
						} catch (FileNotFoundException e) {
							// missing content file: store an empty file instead
							File empty = File.createTempFile("LeereDatei", null);
							is = new FileInputStream(empty);
							doc.setArchiveId(WebShare.archive.store(is));
							is.close();
							empty.delete();
						}

					}
				}

				// Predecessor links are remapped in a separate pass because the predecessor may
				// appear later in the list and only now has its new id.
				iterDocuments = form.getImportDocuments().iterator();
				while (iterDocuments.hasNext()) {
					VKCDocument doc = (VKCDocument) iterDocuments.next();
					if ((doc.getPreDocId() != null) && form.getDocumentIds().containsKey(doc.getPreDocId())) {
						doc.setPreDocId((Integer) form.getDocumentIds().get(doc.getPreDocId()));
					}
				}

				iterUser = form.getImportUser().iterator();
				while (iterUser.hasNext()) {
					VKCUser user = (VKCUser) iterUser.next();

					// A home category not among the imported ones is cleared rather than left
					// pointing at an export id.
					if (form.getCategoryIds().containsKey(user.getHomeCategoryId())) {
						user.setHomeCategoryId((Integer) form.getCategoryIds().get(user.getHomeCategoryId()));
					} else {
						user.setHomeCategoryId(null);
					}
				}

				// The root is renamed to its old name plus _migration_von and a timestamp in the
				// pattern -yyyy-MM-dd-kk-mm-ss (hours 1 to 24); the old name is kept as Name
				// before migration.
				String dateString = new SimpleDateFormat("-yyyy-MM-dd-kk-mm-ss").format(new Date());
				String name = root.getName() + "_migration_von" + dateString;
				VKCDynaAttribute alterName = new VKCDynaAttribute();
				alterName.setName("Name before migration");
				alterName.setValue(root.getName());
				root.getDynaAttributes().add(alterName);
				root.setName(name);

				// The objects file is read again to get the untouched export objects for the log
				// that pairs each export id and name with its import id and name.
				VKCMigrationObjects migObjects = this.readObjects(form);

				iterCategories = migObjects.getMigrationCategories().iterator();
				VKCLogManager.migrationLog(this, "following categories will be imported");
				while (iterCategories.hasNext()) {
					VKCCategory expCat = (VKCCategory) iterCategories.next();
					VKCCategory impCat = null;
					Iterator iterImpCategories = form.getImportCategories().iterator();
					while (iterImpCategories.hasNext()) {
						impCat = (VKCCategory) iterImpCategories.next();
						// The matching imported category is the one whose id equals the mapped new
						// id of the export category.
						if (form.getCategoryIds().get(expCat.getCategoryId()).equals(impCat.getCategoryId())) {
							break;
						}
					}
					VKCLogManager
							.migrationLog(expCat,
									"Export id " + expCat.getCategoryId() + " export name: " + expCat.getName()
											+ " to import id " + impCat.getCategoryId() + " import name: "
											+ impCat.getName());

				}

				iterDocuments = migObjects.getMigrationDocuments().iterator();
				VKCLogManager.migrationLog(this, "following documents will be imported");
				while (iterDocuments.hasNext()) {
					VKCDocument expDoc = (VKCDocument) iterDocuments.next();
					VKCDocument impDoc = null;
					Iterator iterImpDocuments = form.getImportDocuments().iterator();
					while (iterImpDocuments.hasNext()) {
						impDoc = (VKCDocument) iterImpDocuments.next();
						if (form.getDocumentIds().get(expDoc.getDocumentId()).equals(impDoc.getDocumentId())) {
							break;
						}
					}
					VKCLogManager
							.migrationLog(expDoc,
									"Export id " + expDoc.getDocumentId() + " export name: "
											+ expDoc.getDisplayName() + " to import id " + impDoc.getDocumentId()
											+ " import name: " + impDoc.getDisplayName());

				}

				iterGroups = migObjects.getMigrationGroups().iterator();
				VKCLogManager.migrationLog(this, "following groups will be imported");
				while (iterGroups.hasNext()) {
					VKCGroup expGroup = (VKCGroup) iterGroups.next();
					VKCGroup impGroup = null;
					Iterator iterImpGroups = form.getImportGroups().iterator();
					while (iterImpGroups.hasNext()) {
						impGroup = (VKCGroup) iterImpGroups.next();
						if (form.getGroupIds().get(expGroup.getGroupId()).equals(impGroup.getGroupId())) {
							break;
						}
					}
					VKCLogManager
							.migrationLog(expGroup,
									"Export id " + expGroup.getGroupId() + " export name: " + expGroup.getName()
											+ " to import id " + impGroup.getGroupId() + " import name: "
											+ impGroup.getName());
				}

				iterUser = migObjects.getMigrationUsers().iterator();
				VKCLogManager.migrationLog(this, "following users will be imported");
				while (iterUser.hasNext()) {
					VKCUser expUser = (VKCUser) iterUser.next();
					VKCUser impUser = null;
					Iterator iterImpUser = form.getImportUser().iterator();
					while (iterImpUser.hasNext()) {
						impUser = (VKCUser) iterImpUser.next();
						if (form.getUserIds().get(expUser.getUserId()).equals(impUser.getUserId())) {
							break;
						}
					}
					VKCLogManager
							.migrationLog(expUser,
									"Export id " + expUser.getUserId() + " export name:" + expUser.getFullName()
											+ " to import id " + impUser.getUserId() + " import name:"
											+ impUser.getFullName());
				}

				if (form.getImportGroups() != null) {
					// Groups and users are written before categories and documents so that ACL
					// entries, creators and publishers refer to rows already inserted on the same
					// connection.
					VKCGroupSerializer.importGroup(new ArrayList(form.getImportGroups()), conn);
				}
				if (form.getImportUser() != null) {
					VKCUserSerializer.importUser(new ArrayList(form.getImportUser()), conn);
				}

				ArrayList list = new ArrayList();
				// sortSet fills list starting from root, and importCategory stores categories in
				// that order.
				form.sortSet(root, list);
				VKCCategorySerializer.importCategory(list, conn);

				if (form.getImportDocuments() != null) {
					VKCDocumentSerializer.importDocument(new ArrayList(form.getImportDocuments()), conn);
				}

				// Category queries are keyed by export category id; only positive ids belonging to
				// imported categories are saved, under the new id.
				Iterator iterQuery = form.getImportQueries().keySet().iterator();
				while (iterQuery.hasNext()) {
					Integer id = (Integer) iterQuery.next();
					VKCSearchQuery query = form.getImportQueries().get(id);
					if ((id != null) && (id.intValue() > 0)) {
						if (form.getCategoryIds().containsKey(id)) {
							// The selected category of a query is remapped when it was imported;
							// otherwise it falls back to category 1.
							Integer selectedId = new Integer(query.getSelectedCategoryId());
							if (form.getCategoryIds().containsKey(selectedId)) {
								Integer selectedCategoryId = (Integer) form.getCategoryIds().get(selectedId);
								query.setSelectedCategoryId(selectedCategoryId.toString());
							} else {
								query.setSelectedCategoryId("1");
							}

							Integer newId = (Integer) form.getCategoryIds().get(id);
							VKCCategorySerializer.saveSearchQuery(query, newId, conn);
						}
					}
				}

				iterQuery = form.getImportUserQueries().iterator();
				while (iterQuery.hasNext()) {
					VKCSearchQuery query = (VKCSearchQuery) iterQuery.next();
					// User queries are kept only for imported users and are saved under the user's
					// new id.
					if (form.getUserIds().containsKey(query.getUserId())) {
						query.setUserId((Integer) form.getUserIds().get(query.getUserId()));
						VKCUserRegSearchQuerySerializer.saveSearchQuery(query, query.getUserId(), conn);
					}
				}

				iterDocuments = form.getImportDocuments().iterator();
				while (iterDocuments.hasNext()) {
					VKCDocument doc = (VKCDocument) iterDocuments.next();
					// When publish mail is enabled each imported document is queued for the user
					// notification mails.
					if (WebShare.docPublishMail.isEnabled()) {
						UserDocMailsPopulator.getInstance()
								.addForPopulation(doc);
					}
				}

				// The commit comes before the password mails, so a failed mail never undoes the
				// import.
				conn.commit();
				VKCLogManager.migrationLog(this, "Import completed successfully");
				request.setAttribute("succeeded", form.getResources().getMessage(form.getLocale(),
						"vkc.administration.systemmaintenance.import.importSucceded"));
				String notSended = "";
				Iterator userIter = notSendedForUser.iterator();
				while (userIter.hasNext()) {
					VKCUser user = (VKCUser) userIter.next();
					try {
						// Mail settings are read from the MAIL system parameters, each defaulting
						// to an empty string, once for every user mailed.
						String senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL",
								"AdminEmail", "");
						String smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL",
								"MailServer", "");
						String smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL",
								"MailUsername", "");
						String smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL",
								"MailPassword", "");
						String vkc_rootURL = WebShare.getRootURL() + WebShare.getContextPath();
						String subject = WebShare.resources.getMessage(
								user.getLanguage().getLocale(), "vkc.changepassword");
						String recepient = VKCStringUtils.decodeXmlEntities(user.getEmail());
						TemplateParser asciiTemplate = TemplateParser.getTemplateParser();
						TemplateParser htmlTemplate = TemplateParser.getTemplateParser();
						// Both templates share one context, which carries the generated clear
						// password and the login name and full name filtered through
						// filterUnicodeChars.
						HashMap context = new HashMap();
						context.put("adminEmail", senderAddr);
						context.put("homepage", vkc_rootURL);
						context.put("username", VKCStringUtils.filterUnicodeChars(user.getUser()));
						context.put("fullname",
								VKCStringUtils.filterUnicodeChars(user.getFirstname() + " " + user.getLastname()));
						context.put("password", user.getClearPassword());
						context.put("resources", new ResourceInfo(WebShare.resources,
								user.getLanguage().getLocale()));
						context.put("vkcstringutils", new VKCStringUtils());
						context.put("template", user.getTemplate().getName());
						asciiTemplate.setContextData(context);
						htmlTemplate.setContextData(context);
						String asciiPath = "templates/${template.name}/velocitytemplates/mail/changepassword_notification.plain";
						String htmlPath = "templates/${template.name}/velocitytemplates/mail/changepassword_notification.html";
						// replacePathVars fills the template name placeholder in the path for this
						// user before the template is rendered.
						String asciiText = asciiTemplate
								.createString(ServletUtils.replacePathVars(asciiPath, user));
						String htmlText = htmlTemplate
								.createString(ServletUtils.replacePathVars(htmlPath, user));

						MailUtils m = new MailUtils(user);
						// Users with HTML notification get a mail with both plain and HTML text;
						// all others get plain text only.
						if (user.isEnableHtmlNotification()) {
							m.sendSMTPMailWithVKCLogo(senderAddr, recepient, subject, asciiText,
									htmlText, null, null, smtpServer, smtpUsername, smtpPassword);
						} else {
							m.sendSMTPMail(senderAddr, recepient, subject, asciiText, null, null,
									null, smtpServer, smtpUsername, smtpPassword);
						}

					} catch (Exception e) {
						// A failed mail does not stop the loop; the user's full name is collected,
						// four spaces apart, for the error shown afterwards.
						notSended +=user.getFullName() + "    ";
						VKCLogManager.errorLog(this,
								"1",
								" - email sending failes: " + e.getMessage(),
								e);
					}
				}
				if (!StringUtils.isEmpty(notSended)) {
					ActionErrors errors = new ActionErrors();
					errors.add("mailmessage.failure",
							new ActionError("error.import.mailfailed", notSended));
					request.setAttribute(Globals.ERROR_KEY, errors);
				}
			} catch (Exception e) {
				// Any failure in step 3 rolls back the shared connection, so none of the inserts
				// above persist, and the tree view is asked to update.
				VKCLogManager.errorLog(e.getClass(), "", e.getMessage(), e);
				VKCLogManager.migrationLog(e, e.getMessage());
				e.printStackTrace();
				DBHelper.rollBack(conn);
				TreeViewManager.getInstance().requestUpdate();
				// Nothing was written, so no conversion is recorded; the page tells of the failure.
				form.getImportDocuments().clear();
				ActionErrors errors = new ActionErrors();
				errors.add("import", new ActionError("error.import.failed"));
				request.setAttribute(Globals.ERROR_KEY, errors);
			} finally {
				if (root != null) {
					// The root's export id, found through the reverse map, names the unpacked
					// category directory, which is removed after success or failure.
					Object oldRootId = form.getCategoryIdsReverse().get(root.getCategoryId());
					rootName = oldRootId != null ? oldRootId.toString() : null;
				}
				// Without a root, or when its export id is unknown, nothing is deleted from the
				// archive directory.
				if (rootName != null && !rootName.equals("")) {
					FileUtils.deleteDirectory(new File(form.getArchiveDirectoryPath() + File.separator
							+ ArchiveCategory.catName2PathName(VKCStringUtils.decodeXmlEntities(rootName))));
				}
				// The deserialized objects file is deleted as well, so a later step 2 or 3 cannot
				// reread it.
				if (form.getPathForObjects() != null) {
					new File(form.getPathForObjects()).delete();
				}
				// The next upload in the session starts from a clean form.
				form.setStep(1);
				form.setUserConflictNames(null);
				form.setGroupConflictNames(null);
				form.setImportUserName(new String[0]);
				form.setImportGroupName(new String[0]);
				form.setUserIds(new HashMap());
				form.setGroupIds(new HashMap());
				form.setCategoryIds(new HashMap());
				form.setCategoryIdsReverse(new HashMap());
				form.setDocumentIds(new HashMap());
			}
			// The connection is closed after the finally block, on success and failure alike, once
			// the form state has been reset.
			DBHelper.close(conn);
			Iterator iterDoc = form.getImportDocuments().iterator();
			while (iterDoc.hasNext()) {
				VKCDocument doc = (VKCDocument) iterDoc.next();
				// Each convertible imported document gets a persisted conversion status with mail
				// turned off; after a failure the list was cleared, so none are created.
				if (doc.getDocumentType().isConvertible()) {
					ConversionStatus s = new ConversionStatus();
					s.setDocumentId(doc.getDocumentId());
					s.setSendmail(false);
					s.makePersistent();
				}
			}

		}
	}

	/**
	 * Read all objects to import
	 *
	 * @param form
	 *            The action form
	 * @return the objects read from the import file, or null if it can't be read
	 */
	private VKCMigrationObjects readObjects(ImportMaintenanceForm form) {
		// Reads the same objects file that step 2 and step 3 use; the path is set on the form
		// earlier, when the archive is unpacked.
		File objects = new File(form.getPathForObjects());
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(objects);
			XStream xstream = createXStream();

			VKCMigrationObjects migObj = (VKCMigrationObjects) xstream.fromXML(fis);
			fis.close();
			return migObj;
		} catch (FileNotFoundException e) {
			VKCLogManager.errorLog(this, "1",
					"Can't find the importfile!", e);
			VKCLogManager.migrationLog(this, "Can't find the importfile!");
		} catch (IOException e) {
			VKCLogManager.errorLog(this, "2",
					"Exception by read importfile!", e);
			VKCLogManager.migrationLog(e, "Exception by read importfile!");
		} finally {
			FileUtils.closeInputStream(fis);
		}
		// A missing or unreadable file yields null after the error and migration logs are written.
		return null;
	}

	/**
	 * Creates an XStream instance restricted to the standard Java types and the
	 * application's own classes.
	 *
	 * @return the configured XStream instance
	 */
	private static XStream createXStream() {
		// Shared by step 2 and readObjects, so both deserialize the objects file under the same
		// type rules.
		XStream xstream = new XStream();
		// Default security allows only standard Java types, and the wildcard vkc.** adds every
		// class in the vkc package and its subpackages.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "vkc.**" });
		return xstream;
	}
}
