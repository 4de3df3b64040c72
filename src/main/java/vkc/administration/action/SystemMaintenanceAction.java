package vkc.administration.action;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;

import vkc.administration.form.SystemMaintenanceForm;

/**
 * The base of the export and import actions: both end on the system maintenance page.
 */
public abstract class SystemMaintenanceAction extends Action {
	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/systemMaintenance.jsp");

	/**
	 * Shows the maintenance page with the part of the form's selected context.
	 */
	protected ActionForward handleInitializeAction(SystemMaintenanceForm form, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}
}
