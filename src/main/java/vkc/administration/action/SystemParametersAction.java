package vkc.administration.action;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.SystemParametersForm;
import vkc.db.entities.VKCSysParameter;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.misc.VKCLogManager;
import vkc.util.FileUtils;

/**
 * Admin-only action for the system parameters page: shows the parameters of the selected
 * context, validates and saves them, and shows the content of a log file parameter.
 */
public class SystemParametersAction extends Action {
	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/systemParameters.jsp");
	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");

	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		SystemParametersForm form = (SystemParametersForm) actionForm;
		VKCUser user = form.getUser();

		if (!user.hasAdminPrivileges()) {
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}

		if (request.getParameter("action.save") != null) {
			return handleSaveAction(mapping, form, request);
		}

		if (request.getParameter("action.show.file") != null) {
			return handleShowFileAction(form, request);
		}

		return handleInitializeAction(form, request);
	}

	private ActionForward handleInitializeAction(SystemParametersForm form, HttpServletRequest request) {
		return DEFAULT_FORWARD;
	}

	/**
	 * Stores the submitted values of the selected context when all of them are valid; the
	 * mapping does not validate (its input page would miss ${template.name}), so validate runs here.
	 */
	private ActionForward handleSaveAction(ActionMapping mapping, SystemParametersForm form, HttpServletRequest request)
			throws Exception {
		ActionErrors errors = form.validate(mapping, request);
		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			return DEFAULT_FORWARD;
		}
		List params = new ArrayList();
		Iterator iter = form.getSelectedContextParameters().iterator();
		while (iter.hasNext()) {
			VKCSysParameter param = (VKCSysParameter) iter.next();
			if (!param.isReadOnly())
				params.add(param);
		}
		VKCSysParameterSerializer.updateParameters(params);
		VKCLogManager.infoLog(this, form.getUser().getUser() + " saved the system parameters of " + form.getSelectedContext());
		// reload, so the page shows what the database holds
		form.reset(mapping, request);
		return DEFAULT_FORWARD;
	}

	/**
	 * Shows the content of the file named by the selected parameter, if it is a file parameter.
	 */
	private ActionForward handleShowFileAction(SystemParametersForm form, HttpServletRequest request) {
		VKCSysParameter param = form.findParam(form.getSelectedParamterId());
		if (param != null && form.getFileParameter(param.getName())) {
			try {
				request.setAttribute("fileContent", FileUtils.getFileAsString(new File(param.getValuestring())));
				form.setViewMode(SystemParametersForm.VIEW_MODE_FILE);
			} catch (IOException e) {
				ActionErrors errors = new ActionErrors();
				errors.add(param.getName(), new ActionError("sysparam.error.file", param.getValuestring()));
				saveErrors(request, errors);
			}
		}
		return DEFAULT_FORWARD;
	}
}
