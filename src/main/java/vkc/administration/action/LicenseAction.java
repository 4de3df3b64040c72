/*
 * Serves the admin-only license page. execute checks for request parameters in a fixed order and
 * calls the first matching handler. The show and hide handlers add or remove the selected id in
 * one of two form arrays, selected license ids and selected languages, and then forward back to
 * License.jsp with that id as the anchor. Editing news and the default view just render the page.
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

import vkc.administration.form.LicenseForm;
import vkc.db.entities.VKCUser;

public class LicenseAction extends Action {
	/**
	 * Both forwards keep the ${template.name} placeholder in their path.
	 */
	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/License.jsp");
	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");
	
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		LicenseForm licenseForm = (LicenseForm) actionForm;
		VKCUser user = licenseForm.getUser();
		
		// Only admin privileges grant access here; other users get the info page with the
		// access-denied key.
		if (!user.hasAdminPrivileges()) {
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}

		
		// If several action parameters are sent at once, the first one checked wins, so
		// "action.edit.news" takes precedence over all others.
		if (request.getParameter("action.edit.news") != null) {
			return handleEditNewsAction(licenseForm, request);
		}

		if (request.getParameter("action.show.license") != null) {
			return handleShowLicenseAction(licenseForm, request);
		}
		
		if (request.getParameter("action.hide.license") != null) {
			return handleHideLicenseAction(licenseForm, request);
		}

		if (request.getParameter("action.show.language") != null) {
			return handleShowLanguageAction(licenseForm, request);
		}
		
		if (request.getParameter("action.hide.language") != null) {
			return handleHideLanguageAction(licenseForm, request);
		}
		
		
		return handleInitializeAction(licenseForm, request);
	}
	
	/**
	 * Neither handler changes the form; they only render the page.
	 */
	private ActionForward handleEditNewsAction(LicenseForm actionForm, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}

	private ActionForward handleInitializeAction(LicenseForm actionForm, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}
	
	private ActionForward handleShowLicenseAction(LicenseForm actionForm, HttpServletRequest request) {
		// Arrays.asList is fixed-size, so the ids are copied into an ArrayList before adding. add
		// does not check for duplicates, so showing id 5 twice on [3,5] gives [3,5,5].
		List ids = new ArrayList(Arrays.asList(actionForm.getSelectedIds()));
		ids.add(actionForm.getSelectedId());
		actionForm.setSelectedIds((Integer[])ids.toArray(new Integer[0]));
		// The false flag means a forward, not a redirect, and the selected id is passed as the
		// "anchor" parameter.
		return new ActionForward("/templates/${template.name}/administration/License.jsp?anchor=" + actionForm.getSelectedId(), false);
	}
	
	private ActionForward handleHideLicenseAction(LicenseForm actionForm, HttpServletRequest request) {
		List ids = new ArrayList(Arrays.asList(actionForm.getSelectedIds()));
		// removeAll with a singleton removes every copy of the id, so hiding 5 on [3,5,5] gives
		// [3].
		ids.removeAll(Collections.singleton(actionForm.getSelectedId()));
		actionForm.setSelectedIds((Integer[])ids.toArray(new Integer[0]));
		return new ActionForward("/templates/${template.name}/administration/License.jsp?anchor=" + actionForm.getSelectedId(), false);
	}
	
	private ActionForward handleShowLanguageAction(LicenseForm actionForm, HttpServletRequest request) {
		// This works like the license toggle but uses the separate selected-languages array and
		// the selected language id.
		List ids = new ArrayList(Arrays.asList(actionForm.getSelectedLanguages()));
		ids.add(actionForm.getSelectedLanguageId());
		actionForm.setSelectedLanguages((Integer[])ids.toArray(new Integer[0]));
		return new ActionForward("/templates/${template.name}/administration/License.jsp?anchor=" + actionForm.getSelectedLanguageId(), false);
	}
	
	private ActionForward handleHideLanguageAction(LicenseForm actionForm, HttpServletRequest request) {
		List ids = new ArrayList(Arrays.asList(actionForm.getSelectedLanguages()));
		ids.removeAll(Collections.singleton(actionForm.getSelectedLanguageId()));
		actionForm.setSelectedLanguages((Integer[])ids.toArray(new Integer[0]));
		return new ActionForward("/templates/${template.name}/administration/License.jsp?anchor=" + actionForm.getSelectedLanguageId(), false);
	}
}
