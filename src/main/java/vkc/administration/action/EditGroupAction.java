/*
 * Edits a group's name, description, validity, admin flag and members. Member edits are staged in
 * the form's addUserIds array across add and remove requests, and each request ends with
 * synchronizeForm refreshing the form from the request. Saving applies the form's add and remove
 * lists to storage, writes the group fields, and updates the session user if their own membership
 * changed.
 */
package vkc.administration.action;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.EditGroupForm;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.util.DateUtils;
import vkc.util.StringUtils;
import vkc.util.VKCStringUtils;

public final class EditGroupAction extends Action {

	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/editGroup.jsp");

	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");

	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		EditGroupForm form = (EditGroupForm) actionForm;

		VKCUser user = form.getUser();
		// Allowed for admins, for users who manage their own groups, or for the group's creator;
		// with a null group only the first two cases remain.
		if (! user.hasAdminPrivileges() && ! user.getManageOwnGroups()
				&& ! (form.getGroup() != null && 
				user.getUserId().equals(form.getGroup().getCreatorId()))) { 
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}
		
		if (request.getParameter("action.save.group") != null) {
			return handleSaveGroupAction(form, request);
		} else if (request.getParameter("action.back") != null) {
			// Unlike the other back buttons, no redirect flag is set, so this is a server-side
			// forward.
			return new ActionForward(form.getRedirectPath());
		} else if (request.getParameter("action.add.usersToGroup") != null) {
			return handleAddUsersToGroupAction(form, request);
		} else if (request.getParameter("action.remove.usersFromGroup") != null) {
			return handleRemoveUsersFromGroupAction(form, request);
		} else {
			return handleInitializeAction(form, request);
		}
	}
	
	private void synchronizeForm(EditGroupForm form, HttpServletRequest request) {
		form.synchronizeForm(request);
	}

	private ActionForward handleAddUsersToGroupAction(EditGroupForm form, HttpServletRequest request) throws Exception {

		// Appends selected ids that are not yet staged and keeps the existing order; staged [3, 5]
		// with selection [5, 7] gives [3, 5, 7], and a duplicate in the selection is added once.
		Integer[] addIds = form.getSelectedAddUserIds();
		List addUserIds = new ArrayList(Arrays.asList(form.getAddUserIds()));
		for (int i = 0; i < addIds.length; i++) {
			if (! addUserIds.contains(addIds[i])) {
				addUserIds.add(addIds[i]);
			}
		}
		form.setAddUserIds((Integer[]) addUserIds.toArray(new Integer[0]));
		synchronizeForm(form, request);
		return DEFAULT_FORWARD;
	}
	
	private ActionForward handleRemoveUsersFromGroupAction(EditGroupForm form, HttpServletRequest request) throws Exception {

		Integer[] removeIds = form.getSelectedRemoveUserIds();
		List addUserIds = new ArrayList(Arrays.asList(form.getAddUserIds()));
		for (int i = 0; i < removeIds.length; i++) {
			if (addUserIds.contains(removeIds[i])) {
				// removeIds holds Integer objects, so List.remove(Object) runs and drops the first
				// equal value, not an index; [3, 5, 7] minus 5 gives [3, 7].
				addUserIds.remove(removeIds[i]);
			}
		}
		form.setAddUserIds((Integer[]) addUserIds.toArray(new Integer[0]));
		synchronizeForm(form, request);
		return DEFAULT_FORWARD;
	}
	
	private ActionForward handleInitializeAction(EditGroupForm form, HttpServletRequest request) throws Exception {
		synchronizeForm(form, request);
		return DEFAULT_FORWARD;
	}

	public ActionForward handleSaveGroupAction(EditGroupForm form, HttpServletRequest request) throws Exception {
		VKCUser user = form.getUser(); 
		Integer[] addUserIds = (Integer[]) form.getAddGroupUserIds().toArray(new Integer[0]);
		Integer[] removeUserIds = (Integer[]) form.getRemoveGroupUserIds().toArray(new Integer[0]);
		
		// Removals are written before additions, both keyed by the group's existing id.
		VKCGroupSerializer.deleteGroupUsers(form.getGroup().getGroupId(), removeUserIds);
		VKCGroupSerializer.saveGroupUsers(form.getGroup().getGroupId(), addUserIds, user.getUserId());
		form.getGroup().setName(VKCStringUtils.filterUnicodeChars(form.getGroupname()));
		form.getGroup().setDescription(VKCStringUtils.filterUnicodeChars(form.getDescription()));
		form.getGroup().setAccountValid(form.isAccountValid());
		// Only admins may change the admin flag; for other users the stored value is kept.
		if (user.hasAdminPrivileges()) {
			form.getGroup().setAdminPrivileges(form.isAdminPrivileges());
		}
		if (form.getGroup().getAccountValid()) {
			String from = form.getValidFrom();
			String until = form.getValidUntil();
			// An empty from date stores null; otherwise the parsed instant is stored unchanged.
			if (! StringUtils.isEmpty(from)) {
				Date d = DateUtils.parseDate(from);
				form.getGroup().setValidFrom(new Timestamp(d.getTime()));
			} else {
				form.getGroup().setValidFrom(null);
			}
			if (! StringUtils.isEmpty(until)) {
				Date d = DateUtils.parseDate(until);
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				// The until date is moved to 23:59:59 of its day in the default time zone, keeping
				// the parsed milliseconds, so the whole last day is included.
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				form.getGroup().setValidUntil(new Timestamp(c.getTimeInMillis()));
			} else {
				form.getGroup().setValidUntil(null);
			}
		}else {
			// A group that is not valid has both validity dates cleared, whatever the form holds.
			form.getGroup().setValidFrom(null);
			form.getGroup().setValidUntil(null);
		}
		
		form.getGroup().setLastChanged(new Timestamp(System.currentTimeMillis()));
		form.getGroup().setLastChangerId(user.getUserId());

		VKCGroupSerializer.saveGroup(form.getGroup());
		
		
		// Copies the saved group's id into the form so the reload below shows this group.
		form.setGroupId(form.getGroup().getGroupId());
		// Keeps the session user's group list in step with their own added or removed membership;
		// if the id is in both lists, only the add branch runs.
		if (form.getAddGroupUserIds().contains(user.getUserId())) {
			if (! user.isMemberOf(form.getGroup().getGroupId())) {
				user.addGroup(form.getGroup());
				request.getSession().setAttribute("bean.user", user);
			}
		} else if (form.getRemoveGroupUserIds().contains(user.getUserId())) {
			if (user.isMemberOf(form.getGroup().getGroupId())) {
				user.removeGroup(form.getGroup());
				request.getSession().setAttribute("bean.user", user);
			}
		}
		// Ends by reinitialising the form so the page shows the saved state.
		return handleInitializeAction(form, request);
	}

}
