/*
 * Runs the admin-only license list. Deleting or activating acts through VKCLicenseSerializer on
 * every id in selectedIds and then clears the selection. Expanding a license is tracked in a
 * separate showLicenses array, so expanding does not select it for delete or activate. Each shown
 * license language is stored as a form dyna value keyed by license id and language id. All paths
 * render licenseList.jsp, and the toggles pass an anchor.
 */
package vkc.administration.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.LicenseListForm;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCLicenseSerializer;
import vkc.exception.DBException;

public class LicenseListAction extends Action {
	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/licenseList.jsp");
	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");
	
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		LicenseListForm licenseListForm = (LicenseListForm) actionForm;
		VKCUser user = licenseListForm.getUser();
		
		// Only admin privileges grant access.
		if (!user.hasAdminPrivileges()) {
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}

		
		// The first parameter found in this order decides the action, so delete is checked before
		// activate.
		if (request.getParameter("action.edit.license") != null) {
			return handleEditLicenseAction(licenseListForm, request);
		}

		if (request.getParameter("action.delete.licenses") != null) {
			return handleDeleteLicensesAction(licenseListForm, request);
		}
		
		if (request.getParameter("action.activate.license") != null) {
			return handleActivateLicenseAction(licenseListForm, request);
		}
		
		if (request.getParameter("action.show.license") != null) {
			return handleShowLicenseAction(licenseListForm, request);
		}
		
		if (request.getParameter("action.hide.license") != null) {
			return handleHideLicenseAction(licenseListForm, request);
		}
		
		
		if (request.getParameter("action.show.license.language") != null) {
			return handleShowLicenseLanguageAction(licenseListForm, request);
		}
		
		if (request.getParameter("action.hide.license.language") != null) {
			return handleHideLicenseLanguageAction(licenseListForm, request);
		}
		
		return handleInitializeAction(licenseListForm, request);
	}
	
	/**
	 * Licenses are deleted one at a time. A DBException partway through propagates out of execute,
	 * leaving the earlier deletions done and the selection not cleared.
	 */
	private ActionForward handleDeleteLicensesAction(LicenseListForm actionForm, HttpServletRequest request) throws DBException {
		Integer[] selectedIds = actionForm.getSelectedIds();
		for (int i = 0; i < selectedIds.length; i++) {
			VKCLicenseSerializer.deleteLicense(selectedIds[i]);
		}
		// The selection is emptied so the re-rendered list starts with nothing checked.
		actionForm.setSelectedIds(new Integer[0]);
		return DEFAULT_FORWARD;
	}
	
	/**
	 * setLicenseActive is called once for each selected id, in array order.
	 */
	private ActionForward handleActivateLicenseAction(LicenseListForm actionForm, HttpServletRequest request) throws DBException {
		Integer[] selectedIds = actionForm.getSelectedIds();
		for (int i = 0; i < selectedIds.length; i++) {
			VKCLicenseSerializer.setLicenseActive(selectedIds[i]);
		}
		actionForm.setSelectedIds(new Integer[0]);
		return DEFAULT_FORWARD;
	}

	/**
	 * Edit and the default view only re-render the list.
	 */
	private ActionForward handleEditLicenseAction(LicenseListForm actionForm, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}

	private ActionForward handleInitializeAction(LicenseListForm actionForm, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}
	
	private ActionForward handleShowLicenseAction(LicenseListForm actionForm, HttpServletRequest request) {
		// The ArrayList copy is needed because the array view is fixed-size. Adding does not check
		// for duplicates, and hiding removes every copy.
		List ids = new ArrayList(Arrays.asList(actionForm.getShowLicenses()));
		ids.add(actionForm.getSelectedId());
		actionForm.setShowLicenses((Integer[])ids.toArray(new Integer[0]));
		// The false flag makes this a forward, and the license id becomes the anchor.
		return new ActionForward("/templates/${template.name}/administration/licenseList.jsp?anchor=" + actionForm.getSelectedId(), false);

	}
	
	private ActionForward handleHideLicenseAction(LicenseListForm actionForm, HttpServletRequest request) {
		List ids = new ArrayList(Arrays.asList(actionForm.getShowLicenses()));
		ids.removeAll(Collections.singleton(actionForm.getSelectedId()));
		actionForm.setShowLicenses((Integer[])ids.toArray(new Integer[0]));
		return new ActionForward("/templates/${template.name}/administration/licenseList.jsp?anchor=" + actionForm.getSelectedId(), false);
	}
	
	private ActionForward handleShowLicenseLanguageAction(LicenseListForm actionForm, HttpServletRequest request) {
		// The shown license languages are kept as dyna values keyed by "<licenseId>_<languageId>"
		String key=actionForm.getSelectedId()+"_"+actionForm.getSelectedLanguageId();
		// Showing stores "true", and hiding removes the key instead of storing false. For example,
		// license 7 with language 2 uses key and anchor "7_2".
		actionForm.setDynaValue(key, "true");
		return new ActionForward("/templates/${template.name}/administration/licenseList.jsp?anchor=" + key, false);
	}
	
	private ActionForward handleHideLicenseLanguageAction(LicenseListForm actionForm, HttpServletRequest request) {
		// The key is built exactly as in the show handler, so hide removes what show stored.
		String key=actionForm.getSelectedId()+"_"+actionForm.getSelectedLanguageId();
		actionForm.removeDynaValue(key);
		return new ActionForward("/templates/${template.name}/administration/licenseList.jsp?anchor=" + key, false);
	}
}
