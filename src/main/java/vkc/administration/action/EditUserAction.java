package vkc.administration.action;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.EditUserForm;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCDynUserAttribute;
import vkc.db.entities.VKCLanguage;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCProxyUserSerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.MailUtils;
import vkc.misc.TemplateParser;
import vkc.misc.VKCLogManager;
import vkc.util.DateUtils;
import vkc.util.ServletUtils;
import vkc.util.StringUtils;
import vkc.util.VKCCoder;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;
import vkc.view.bean.UserDynAttr;
import vkc.view.bean.UserInfo;

/**
 * The Action handling the user profile editing in the administration module.
 * 
 */
public final class EditUserAction extends Action {
	private ActionForward DEFAULT_FORWARD = new ActionForward("/templates/${template.name}/administration/editUser.jsp");

	private ActionForward DEFAULT_FORWARD_ANCHORGROUP = new ActionForward("/templates/${template.name}/administration/editUser.jsp?anchor=groups");

	private ActionForward DEFAULT_FORWARD_ANCHORPROXY = new ActionForward("/templates/${template.name}/administration/editUser.jsp?anchor=proxys");

	private ActionForward DEFAULT_FORWARD_ANCHORDYNAATTRIBUTES = new ActionForward("/templates/${template.name}/administration/editUser.jsp?anchor=dynaattributes");

	private ActionForward INFO_FORWARD = new ActionForward("/templates/${template.name}/common/InfoPage.jsp");

	/**
	 * This method is called whenever a request to handle a user profile is made.
	 * 
	 * @param mapping
	 *            The ActionMapping associated with the Struts ActionServlet.
	 * @param f
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @param response
	 *            The HTTP Response we are processing.
	 * @exception Exception
	 *                if an unexpected exception occurs.
	 * @return The ActionForward instance describing where and how control
	 *         should be forwarded.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm f, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ActionForward forward = null;
		EditUserForm form = (EditUserForm) f;

		VKCUser user = form.getUser();

		// check if user has permission to edit profile
		if (!user.hasAdminPrivileges() && !user.isDedicatedUsersAdmin() && (!(form.getEditUser() == null) && !user.getUserId().equals(form.getEditUser().getCreatorId()))) {
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}

		// whether ldap support is activated
		boolean useLdap = Integer.parseInt(WebShare.getSysParameterValue("LDAP", "EnableLdapSupport", "0")) != 0;

		// if user was logged in with ldap we have to use its data
		if (useLdap) {
			synchronizeForm(form, request);
			VKCUser editUser = form.getEditUser();
			if (editUser.isExternalUser()) {
				form.setUsername(editUser.getUser());
				form.setAccountValid(editUser.getAccountValid());
				form.setFirstname(editUser.getFirstname());
				form.setLastname(editUser.getLastname());
				form.setEmail(editUser.getEmail());
			}
		}

		if (request.getParameter("action.back") != null) {
			forward = new ActionForward(form.getRedirectPath());
		} else if (request.getParameter("action.change.password") != null) {
			forward = new ActionForward(form.getChangeUserPasswordPath(), true);
		} else if (request.getParameter("action.change.publisher") != null) {
			forward = new ActionForward(form.getChangeCreatorPublishershipPath(), true);
		} else if (request.getParameter("action.copy.adminrights") != null) {
			forward = new ActionForward(form.getCopyAdminRightsPath(), true);
		} else if (request.getParameter("action.save.profile") != null) {
			return handleSaveProfileAction(form, request);
		} else if (request.getParameter("action.proxy.remove.select.changed") != null) {
			return handleChangeSelectedProxyUserAction(form, request);
		} else if (request.getParameter("action.add.groupsToUser") != null) {
			return handleAddGroupsToUserAction(form, request);
		} else if (request.getParameter("action.remove.groupsFromUser") != null) {
			return handleRemoveGroupsFromUserAction(form, request);
		} else if (request.getParameter("action.add.proxyUserToUser") != null) {
			return handleAddProxyUsersToUserAction(form, request);
		} else if (request.getParameter("action.remove.proxyUserFromUser") != null) {
			return handleRemoveProxyUsersFromUserAction(form, request);
		} else if (request.getParameter("action.add.dynaattribute") != null) {
			return handleAddUserDynAttribute(form, request);
		} else if (request.getParameter("action.delete.dynaattribute.x") != null) {
			return handleDeleteDynAttributeAction(form, request);
		} else if (request.getParameter("action.unlock.profile") != null) {
			return unlockProfile(form, request);
		} else {
			return handleInitializeAction(form, request);
		}

		return forward;

	}

	private ActionForward unlockProfile(EditUserForm form, HttpServletRequest request) throws Exception {
		form.synchronizeForm(request);
		form.getEditUser().setPwdMismatchCount(new Integer(0));
		VKCUserSerializer.setUserPwdMismatchCount(form.getEditUser().getUserId(), new Integer(0));
		return DEFAULT_FORWARD;
	}

	private ActionForward handleAddUserDynAttribute(EditUserForm form, HttpServletRequest request) {
		form.synchronizeForm(request);
		form.getDynaAttributes().add(new UserDynAttr("", "", 0));
		return DEFAULT_FORWARD_ANCHORDYNAATTRIBUTES;
	}

	private ActionForward handleSaveProfileAction(EditUserForm form, HttpServletRequest request) throws Exception {
		boolean languageChanged = false;
		VKCUser editUser = form.getEditUser();

		UserInfo oldUserInfo = VKCUserSerializer.retrieveUserInfo(form.getUserId());
		String oldFullName = oldUserInfo.getFullName();
		String oldUsername = oldUserInfo.getUsername();

		editUser.setUser(VKCStringUtils.filterUnicodeChars(form.getUsername()));
		editUser.setTitle(VKCStringUtils.filterUnicodeChars(form.getTitle()));
		editUser.setFirstname(VKCStringUtils.filterUnicodeChars(form.getFirstname()));
		editUser.setLastname(VKCStringUtils.filterUnicodeChars(form.getLastname()));
		editUser.setEmail(form.getEmail());
		editUser.setCompany(VKCStringUtils.filterUnicodeChars(form.getCompany()));
		editUser.setDepartment(VKCStringUtils.filterUnicodeChars(form.getDepartment()));
		editUser.setStreet(VKCStringUtils.filterUnicodeChars(form.getStreet()));
		editUser.setZip(form.getZip());
		editUser.setCity(VKCStringUtils.filterUnicodeChars(form.getCity()));
		editUser.setFax(form.getFax());
		editUser.setPhone(form.getPhone());
		editUser.setMobile(form.getMobile());
		editUser.setContactURL(form.getContactURL());
		editUser.setHomepageURL(form.getHomepageURL());
		editUser.setAccountValid(form.isAccountValid());
		editUser.setShowEmail(form.isShowEmail());

		editUser.setShowTree(form.getShowTree());
		editUser.setAllowManageSystemViewType(form.isAllowManageSystemViewType());
		editUser.setSystemViewTypeId(form.getSelectedSystemViewTypeId());
		editUser.setHomeCategoryId(Integer.valueOf(form.getSelectedCategoryId()));
		editUser.setEnableHtmlNotification(form.isEnableHtmlNotification());

		if (editUser.getAccountValid()) {
			String from = form.getValidFrom();
			String until = form.getValidUntil();

			if (!StringUtils.isEmpty(from)) {
				Date d = DateUtils.parseDate(from);
				editUser.setValidFrom(new Timestamp(d.getTime()));
			} else {
				editUser.setValidFrom(null);

			}
			if (!StringUtils.isEmpty(until)) {
				Date d = DateUtils.parseDate(until);
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);

				editUser.setValidUntil(new Timestamp(c.getTimeInMillis()));

			} else {
				editUser.setValidUntil(null);
			}
		} else {
			editUser.setValidFrom(null);
			editUser.setValidUntil(null);
		}

		// only admin is allowed to change below settings
		if (form.getUser().hasAdminPrivileges()) {
			editUser.setAdminPrivileges(form.isAdminPrivileges());
			editUser.setManageOwnGroups(form.isManageOwnGroups());
			editUser.setManageOwnProxies(form.isManageOwnProxies());
			editUser.setManageOwnUsers(form.isManageOwnUsers());
			// remove system-views privileges if manage-users privileges are
			// removed
			if (editUser.getManageOwnUsers())
				editUser.setManageOwnUsersSystemViews(form.isManageOwnUsersSystemViews());
			else
				editUser.setManageOwnUsersSystemViews(false);
			editUser.setManageVirtualDocumentQueries(form.isManageVirtualDocumentQueries());
			editUser.setSessionTimeout(form.getSelectedSessionTimeout());
			if ("null".equals(form.getSelectedQuota())) {
				editUser.setQuota(null);
			} else {
				editUser.setQuota(new Integer(form.getSelectedQuota()));
			}
		}

		if (!editUser.getLanguageId().equals(form.getSelectedLanguageId())) {
			languageChanged = true;
		}

		for (int i = 0; i < form.getLanguageLabels().size(); i++) {
			VKCLanguage lang = (VKCLanguage) form.getLanguageLabels().get(i);
			if (lang.getLanguageId().equals(form.getSelectedLanguageId())) {
				editUser.setLanguageId(lang.getLanguageId());
				editUser.setLanguage(lang);
				break;
			}
		}

		List dynaAttributes = new ArrayList();

		for (int i = 0; i < form.getDynaAttributes().size(); i++) {
			UserDynAttr bean = (UserDynAttr) form.getDynaAttributes().get(i);
			VKCDynUserAttribute dynaAttr = new VKCDynUserAttribute();

			dynaAttr.setName(VKCStringUtils.filterUnicodeChars(bean.getName()));
			dynaAttr.setValue(VKCStringUtils.filterUnicodeChars(bean.getValue()));
			dynaAttr.setAutorization(new Integer(bean.getAutorization()));
			dynaAttr.setUserId(editUser.getUserId());
			dynaAttributes.add(dynaAttr);
		}

		editUser.setDynaAttributes(dynaAttributes);

		// set the groups
		editUser.setGroups(form.getGroups());

		try {

			// The last changer should be the current operator.
			editUser.setLastChangerId(form.getUser().getUserId());
			editUser.setLastChanged(new Timestamp(System.currentTimeMillis()));

			// Save everything related to the user
			VKCUserSerializer.saveUser(editUser);

			if (form.getUser().hasAdminPrivileges()) {
				// Update the proxyUsers in database
				VKCProxyUserSerializer.saveProxyUsers(form.getProxyUsers(), editUser.getUserId());
			}

			// re-save the user's documents when the full name has changed
			if (!editUser.getFullName().equals(oldFullName)) {

				List userDocuments = new ArrayList(VKCDocumentSerializer.getDocuments(editUser));

				for (int i = 0; i < userDocuments.size(); i++) {
					VKCDocument document = (VKCDocument) userDocuments.get(i);
					VKCDocumentSerializer.saveDocument(document, true, false);

				}

			}

			if (!editUser.getUser().equals(oldUsername)) {
				// user-> new password
				String username = editUser.getUser();
				String password = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
				byte[] md5Bytes = (username + password).getBytes("ISO-8859-1");
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.reset();
				digest.update(md5Bytes);
				byte[] fingerPrint = digest.digest();
				fingerPrint = VKCCoder.base64Encode(fingerPrint);

				String md5Password = new String(fingerPrint, "ISO-8859-1");
				editUser.setPassword(md5Password);
				editUser.setPasswordChanged(false);
				editUser.setPasswordChangedTs(new Timestamp(System.currentTimeMillis()));
				editUser.setLastChanged(new Timestamp(System.currentTimeMillis()));
				editUser.setLastChangerId(form.getUser().getUserId());
				// email
				try {
					String senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL", "AdminEmail", "");
					String smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL", "MailServer", "");
					String smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL", "MailUsername", "");
					String smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL", "MailPassword", "");

					String vkc_rootURL = WebShare.getRootURL() + WebShare.getContextPath();

					String subject = WebShare.resources.getMessage(editUser.getLanguage().getLocale(), "vkc.changepassword");
					String recepient = VKCStringUtils.decodeXmlEntities(editUser.getEmail());
					TemplateParser asciiTemplate = TemplateParser.getTemplateParser();
					TemplateParser htmlTemplate = TemplateParser.getTemplateParser();
					// Set up context data
					HashMap context = new HashMap();
					context.put("adminEmail", senderAddr);
					context.put("homepage", vkc_rootURL);
					context.put("username", VKCStringUtils.filterUnicodeChars(editUser.getUser()));
					context.put("fullname", VKCStringUtils.filterUnicodeChars(editUser.getFirstname() + " " + editUser.getLastname()));
					context.put("password", password);
					context.put("resources", new ResourceInfo(WebShare.resources, editUser.getLanguage().getLocale()));
					context.put("vkcstringutils", new VKCStringUtils());
					context.put("template", editUser.getTemplate().getName());
					asciiTemplate.setContextData(context);
					htmlTemplate.setContextData(context);
					String asciiPath = "templates/${template.name}/velocitytemplates/mail/changepassword_notification.plain";
					String htmlPath = "templates/${template.name}/velocitytemplates/mail/changepassword_notification.html";

					String asciiText = asciiTemplate.createString(ServletUtils.replacePathVars(asciiPath, editUser));
					String htmlText = htmlTemplate.createString(ServletUtils.replacePathVars(htmlPath, editUser));

					MailUtils m = new MailUtils(editUser);
					if (editUser.isEnableHtmlNotification()) {
						m.sendSMTPMailWithVKCLogo(senderAddr, recepient, subject, asciiText, htmlText, null, null, smtpServer, smtpUsername, smtpPassword);
					} else {
						m.sendSMTPMail(senderAddr, recepient, subject, asciiText, null, null, null, smtpServer, smtpUsername, smtpPassword);
					}
				} catch (Exception e) {
					ActionErrors errors = new ActionErrors();
					errors.add("mailmessage.failure", new ActionError("vkc.administration.newuser.mailfailure"));
					request.setAttribute(Globals.ERROR_KEY, errors);
					VKCLogManager.errorLog(this, "1", " - email sending failes: " + e.getMessage(), e);
				}

				VKCUserSerializer.saveUser(editUser);
			}

			// set updated user to be available in session
			if (editUser.getUserId().equals(form.getUser().getUserId())) {

				if (languageChanged) {
					form.setLanguageChanged(true);
				}

				request.getSession().setAttribute("bean.user", editUser);
				request.getSession().setAttribute(Globals.LOCALE_KEY, editUser.getLanguage().getLocale());
			}

			return handleInitializeAction(form, request);

		} catch (DBException e) {
			VKCLogManager.errorLog(this, "", e.getMessage(), e);
			return INFO_FORWARD;
		}
	}

	/**
	 * This loads the user data, that is displayed at the beginning.
	 * 
	 * @param form
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @return The ActionForward instance describing where and how control
	 *         should be forwarded.
	 */
	private ActionForward handleInitializeAction(EditUserForm form, HttpServletRequest request) {
		// Load the user and fill out the form
		synchronizeForm(form, request);

		return DEFAULT_FORWARD;
	}

	private ActionForward handleChangeSelectedProxyUserAction(EditUserForm form, HttpServletRequest request) {
		Integer id = form.getCurrentProxyUserId();
		form.setDynaValue("proxyDescription_" + id.toString(), form.getProxyDescription());
		form.setDynaValue("proxyValidFrom_" + id.toString(), form.getProxyValidFrom());
		form.setDynaValue("proxyValidUntil_" + id.toString(), form.getProxyValidUntil());

		form.setCurrentProxyUserId(form.getSelectedRemoveProxyUserIds()[0]);
		form.setProxyDescription((String) form.getDynaValue("proxyDescription_" + form.getCurrentProxyUserId().toString()));
		form.setProxyValidFrom((String) form.getDynaValue("proxyValidFrom_" + form.getCurrentProxyUserId().toString()));
		form.setProxyValidUntil((String) form.getDynaValue("proxyValidUntil_" + form.getCurrentProxyUserId().toString()));

		synchronizeForm(form, request);
		return DEFAULT_FORWARD_ANCHORPROXY;
	}

	/**
	 * This adds new groups to a user.
	 * 
	 * @param form
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @exception Exception
	 *                if an unexpected exception occurs.
	 * @return The ActionForward instance describing where and how control
	 *         should be forwarded.
	 */
	private ActionForward handleAddGroupsToUserAction(EditUserForm form, HttpServletRequest request) throws Exception {
		Integer[] addIds = form.getSelectedAddGroupIds();
		List addGroupIds = new ArrayList(Arrays.asList(form.getAddGroupIds()));

		for (int i = 0; i < addIds.length; i++) {
			if (!addGroupIds.contains(addIds[i])) {
				addGroupIds.add(addIds[i]);
			}
		}

		form.setAddGroupIds((Integer[]) addGroupIds.toArray(new Integer[0]));
		synchronizeForm(form, request);

		return DEFAULT_FORWARD_ANCHORGROUP;
	}

	/**
	 * This removes groups from a user.
	 * 
	 * @param form
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @exception Exception
	 *                if an unexpected exception occurs.
	 * @return The ActionForward instance describing where and how control
	 *         should be forwarded.
	 */
	private ActionForward handleRemoveGroupsFromUserAction(EditUserForm form, HttpServletRequest request) throws Exception {
		Integer[] removeIds = form.getSelectedRemoveGroupIds();
		List addGroupIds = new ArrayList(Arrays.asList(form.getAddGroupIds()));

		for (int i = 0; i < removeIds.length; i++) {
			if (addGroupIds.contains(removeIds[i])) {
				addGroupIds.remove(removeIds[i]);
			}
		}

		form.setAddGroupIds((Integer[]) addGroupIds.toArray(new Integer[0]));
		synchronizeForm(form, request);

		return DEFAULT_FORWARD_ANCHORGROUP;
	}

	/**
	 * This adds new proxyUsers to a user.
	 * 
	 * @param form
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @exception Exception
	 *                if an unexpected exception occurs.
	 * @return The ActionForward instance describing where and how control
	 *         should be forwarded.
	 */
	private ActionForward handleAddProxyUsersToUserAction(EditUserForm form, HttpServletRequest request) throws Exception {
		Integer[] addIds = form.getSelectedAddProxyUserIds();
		List addProxyUserIds = new ArrayList(Arrays.asList(form.getAddProxyUserIds()));

		for (int i = 0; i < addIds.length; i++) {
			if (!addProxyUserIds.contains(addIds[i])) {
				addProxyUserIds.add(addIds[i]);
			}
		}

		form.setAddProxyUserIds((Integer[]) addProxyUserIds.toArray(new Integer[0]));
		synchronizeForm(form, request);

		return DEFAULT_FORWARD_ANCHORPROXY;
	}

	/**
	 * This removes proxyUsers from a user.
	 * 
	 * @param form
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @exception Exception
	 *                if an unexpected exception occurs.
	 * @return The ActionForward instance describing where and how control
	 *         should be forwarded.
	 */
	private ActionForward handleRemoveProxyUsersFromUserAction(EditUserForm form, HttpServletRequest request) throws Exception {
		Integer[] removeIds = form.getSelectedRemoveProxyUserIds();
		List addProxyUserIds = new ArrayList(Arrays.asList(form.getAddProxyUserIds()));

		for (int i = 0; i < removeIds.length; i++) {
			if (addProxyUserIds.contains(removeIds[i])) {
				addProxyUserIds.remove(removeIds[i]);
			}
		}

		form.setAddProxyUserIds((Integer[]) addProxyUserIds.toArray(new Integer[0]));
		synchronizeForm(form, request);

		return DEFAULT_FORWARD_ANCHORPROXY;
	}

	private ActionForward handleDeleteDynAttributeAction(EditUserForm form, HttpServletRequest request) {
		form.synchronizeForm(request);
		int index = form.getSelectedIndex();
		if (index >= 0 && index < form.getDynaAttributes().size()) {
			form.getDynaAttributes().remove(index);
		}

		return DEFAULT_FORWARD_ANCHORDYNAATTRIBUTES;
	}

	/**
	 * This synchronizes the form with the current request.
	 * 
	 * @param form
	 *            The ActionForm associated with this EditUserAction.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	private void synchronizeForm(EditUserForm form, HttpServletRequest request) {
		form.synchronizeForm(request);

	}
}
