/*
 * Runs the admin-only form for creating a license. Saving builds a VKCLicense from per-language
 * texts in dyna values and the parsed validity dates, records the creator and the creation time,
 * stores it as inactive, and returns to the license list. "Back" goes to the list without saving.
 * Show and hide toggle an id in selectedIds, and the editor toolbar toggle only re-renders
 * newLicense.jsp.
 */
package vkc.administration.action;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.NewLicenseForm;
import vkc.db.entities.VKCLanguage;
import vkc.db.entities.VKCLicense;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCLicenseSerializer;
import vkc.exception.DBException;
import vkc.util.DateUtils;
import vkc.util.StringUtils;

public class NewLicenseAction extends Action {
	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/newLicense.jsp");
	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");
	
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		NewLicenseForm newLicenseForm = (NewLicenseForm) actionForm;
		VKCUser user = newLicenseForm.getUser();
		
		if (!user.hasAdminPrivileges()) {
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}

		
		// Save is checked first, so a request that carries both save and back saves the license.
		if (request.getParameter("action.save.license") != null) {
			return handleSaveLicenseAction(newLicenseForm, request);
		}

		if (request.getParameter("action.back") != null) {
			// This goes to the list action path, not to a JSP, so the list is built by its own
			// action.
			return new ActionForward("/licenseList.do");
		}
		
		if (request.getParameter("action.show.license") != null) {
			return handleShowLicenseAction(newLicenseForm, request);
		}

		if (request.getParameter("action.hide.license") != null) {
			return handleHideLicenseAction(newLicenseForm, request);
		}
		// The toolbar toggle needs no handler state change; the form is simply shown again.
		if (request.getParameter("action.toggle.tinymcetoolbar") != null) {
			return DEFAULT_FORWARD;
		}
		
		return handleInitializeAction(newLicenseForm, request);
	}
	
	private ActionForward handleInitializeAction(NewLicenseForm actionForm, HttpServletRequest request) {
		
		return DEFAULT_FORWARD;
	}

	private ActionForward handleSaveLicenseAction(NewLicenseForm actionForm, HttpServletRequest request) throws DBException {
		VKCUser user = actionForm.getUser(); 
		VKCLicense license = new VKCLicense();
		
		// Each language's text is read from the dyna key "languageId_" plus its id. Texts that
		// StringUtils.isEmpty rejects are skipped, so that language gets no license text.
		for( int i = 0;  i < actionForm.getLanguages().size(); i++ )
		{
			VKCLanguage language = (VKCLanguage)actionForm.getLanguages().get( i );
			String text = (String) actionForm.getDynaValue("languageId_" + language.getLanguageId() );
			if( !StringUtils.isEmpty( text ) )			
				license.setLicense( language.getLanguageId(), text  );
		}
		
		// An unparseable or empty validFrom yields null, which leaves the license without a start
		// date; validUntil at 512 is treated the same way.
		Date parsed = DateUtils.parseDate( actionForm.getValidFrom());
		
		if( parsed == null )//setting from date to null
			license.setValidFrom(null);
		else
			license.setValidFrom(new Timestamp(parsed.getTime()));
		
		parsed = DateUtils.parseDate(actionForm.getValidUntil());
		
		if( parsed == null )//setting until date to null
			license.setValidUntil( null);
		else
			license.setValidUntil(new Timestamp(parsed.getTime()));
		
		license.setCreatorId(user.getUserId());
		license.setCreated(new Timestamp(System.currentTimeMillis()));
		// A new license is always saved inactive; it becomes active only through the activate
		// action on the license list.
		license.setActive(false);

		VKCLicenseSerializer.saveLicense(license);
		return new ActionForward("/licenseList.do");
	}
	
	private ActionForward handleShowLicenseAction(NewLicenseForm actionForm, HttpServletRequest request) {
		// Arrays.asList is fixed-size, so the ids are copied before adding. Duplicates are not
		// checked, and the hide handler removes every copy.
		List ids = new ArrayList(Arrays.asList(actionForm.getSelectedIds()));
		ids.add(actionForm.getSelectedId());
		actionForm.setSelectedIds((Integer[])ids.toArray(new Integer[0]));
		return new ActionForward("/templates/${template.name}/administration/newLicense.jsp?anchor=" + actionForm.getSelectedId(), false);
	}
	
	private ActionForward handleHideLicenseAction(NewLicenseForm actionForm, HttpServletRequest request) {
		List ids = new ArrayList(Arrays.asList(actionForm.getSelectedIds()));
		ids.removeAll(Collections.singleton(actionForm.getSelectedId()));
		actionForm.setSelectedIds((Integer[])ids.toArray(new Integer[0]));
		return new ActionForward("/templates/${template.name}/administration/newLicense.jsp?anchor=" + actionForm.getSelectedId(), false);
	}
}
