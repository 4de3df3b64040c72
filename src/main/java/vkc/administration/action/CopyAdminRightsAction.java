/*
 * Lets a user with admin privileges hand one user's management role to another. The new owner
 * gains each manage-own flag the old owner holds, then all users and groups owned by the old owner
 * are moved to the new owner. execute dispatches on the submit parameter; with none, the page is
 * shown.
 */
package vkc.administration.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.CopyAdminRightsForm;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.util.StrutsUtils;

public final class CopyAdminRightsAction extends Action {

    private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/copyAdminRights.jsp");
    
	private ActionForward INFO_FORWARD = new ActionForward(
		"/templates/${template.name}/common/InfoPage.jsp");

	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		CopyAdminRightsForm form = (CopyAdminRightsForm) actionForm;

		VKCUser user = form.getUser();
		// Stricter than the sibling actions: only admin privileges count, with no creator or
		// manage-own exception.
		if (! user.hasAdminPrivileges()) {
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}
		
		if (request.getParameter("action.copy.adminrights") != null) {
			return handleCopyAdminRightsAction(form, request);
		} else if (request.getParameter("action.back") != null) {
			return handleBackAction(form, request);
		} else {
			return handleinitializeAction(form, request);
		}
	}
	
	
	private ActionForward handleinitializeAction(CopyAdminRightsForm form, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}

	private ActionForward handleCopyAdminRightsAction(CopyAdminRightsForm form, HttpServletRequest request) throws Exception {

		// The selected user becomes the new owner; the form's user id names the account whose
		// rights are copied.
		VKCUser newOwner = VKCUserSerializer.retrieveUser(form.getSelectedUserId());   
		VKCUser oldOwner = VKCUserSerializer.retrieveUser(form.getUserId());   

		// Flags are OR-merged, so the new owner only gains rights: false on the new owner and true
		// on the old gives true. The old owner is not saved here, so its flags stay as stored.
		newOwner.setManageOwnUsers(newOwner.getManageOwnUsers() || oldOwner.getManageOwnUsers());
		newOwner.setManageOwnGroups(newOwner.getManageOwnGroups() || oldOwner.getManageOwnGroups());
		newOwner.setManageOwnProxies(newOwner.getManageOwnProxies() || oldOwner.getManageOwnProxies());
		newOwner.setManageOwnUsersSystemViews(newOwner.isManageOwnUsersSystemViews() || oldOwner.isManageOwnUsersSystemViews());
		newOwner.setManageVirtualDocumentQueries(newOwner.isManageVirtualDocumentQueries() || oldOwner.isManageVirtualDocumentQueries());
		
		// Saved before ownership moves; if a later reassignment throws, the merged flags remain
		// saved.
		VKCUserSerializer.saveUser(newOwner);

		// The acting user's id is passed with both reassignment calls.
		VKCUserSerializer.changeUsersOwner(oldOwner.getUserId(), newOwner.getUserId(), form.getUser().getUserId());

		VKCGroupSerializer.changeGroupsOwner(oldOwner.getUserId(), newOwner.getUserId(), form.getUser().getUserId());
		
		StrutsUtils.addInfoMessage(request, "vkc.administration.copyAdminRights.succeeded", 
				new String[] { newOwner.getLastnameLabel() });
	   
		return DEFAULT_FORWARD;
	}


	private ActionForward handleBackAction(CopyAdminRightsForm form, HttpServletRequest request) {
		// Client redirect back to the path kept in the form.
		return new ActionForward(form.getRedirectPath(), true);
	}
 
}
