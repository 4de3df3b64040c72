/*
 * Lets an administrator, a dedicated users admin or the creator of an account set that account's
 * password, either to the value typed into the form or to a random one. execute checks access,
 * then picks a handler from the submit parameter that is present. Both handlers reload the target
 * user, store a Base64 MD5 digest of username plus password, reset the change fields and the
 * mismatch counter, and mail the plain password to the user through mail templates. The user is
 * saved only after the mail went out; a mail failure returns to the page with an error and skips
 * the save.
 */
package vkc.administration.action;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import vkc.administration.form.ChangeUserPasswordForm;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.misc.MailUtils;
import vkc.misc.TemplateParser;
import vkc.misc.VKCLogManager;
import vkc.util.ServletUtils;
import vkc.util.VKCCoder;
import vkc.util.VKCStringUtils;
import vkc.view.WebShare;
import vkc.view.bean.ResourceInfo;

public final class ChangeUserPasswordAction extends Action {

	/**
	 * Page for the password form; every result except access denial and the back button returns
	 * here.
	 */
	private ActionForward DEFAULT_FORWARD = new ActionForward(
			"/templates/${template.name}/administration/changeUserPassword.jsp");

	private ActionForward INFO_FORWARD = new ActionForward(
			"/templates/${template.name}/common/InfoPage.jsp");

	public ActionForward execute(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ChangeUserPasswordForm form = (ChangeUserPasswordForm) actionForm;

		VKCUser user = form.getUser();
		// Access is granted to admins, to dedicated users admins, or when the acting user is the
		// creator of the edited account; with a null userInfo only the first two cases remain.
		if (! user.hasAdminPrivileges() && ! user.isDedicatedUsersAdmin() 
				&& ! (form.getUserInfo() != null && 
				user.getUserId().equals(form.getUserInfo().getCreatorId()))) { 
			request.setAttribute("vkcinfo", "vkc.info.access_denied");
			return INFO_FORWARD;
		}
		
		// Buttons are tested in this order, so a request carrying both change and random runs the
		// change; a request with no button just shows the page.
		if (request.getParameter("action.change.password") != null) {
			return handleChangePasswordAction(form, request);
		} else if (request.getParameter("action.random.password") != null) {
			return handleGenerateRandomPasswordAction(form, request);
		} else if (request.getParameter("action.back") != null) {
			// The true flag makes Struts send a client redirect to the form's stored path.
			return new ActionForward(form.getRedirectPath(), true);
		}
		return DEFAULT_FORWARD; 
	}

	
	private ActionForward handleGenerateRandomPasswordAction(
			ChangeUserPasswordForm form, HttpServletRequest request) 
	throws Exception {
		VKCUser user = form.getUser();
		// The acting user only supplies the last changer id; the account being edited is reloaded
		// by the form's user id rather than taken from the session.
		VKCUser editUser = VKCUserSerializer.retrieveUser(form.getUserId());
		String username = editUser.getUser(); 
		// Eight characters drawn with SecureRandom; start and end of 0 let commons-lang use its
		// default range, and the two true flags limit it to ASCII letters and digits.
		String password = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
		// The digest input is the username directly followed by the password, encoded as
		// ISO-8859-1; for user anna and password x1 the bytes of annax1 are hashed.
		byte[] md5Bytes = (username + password).getBytes("ISO-8859-1");
		MessageDigest digest = MessageDigest.
				getInstance("MD5");
		digest.reset();
		digest.update(md5Bytes);
		byte[] fingerPrint = digest.digest();

		// The 16-byte digest is encoded and kept as an ISO-8859-1 string, which is what gets
		// stored as the password.
		fingerPrint = VKCCoder.base64Encode(fingerPrint);
		String md5Password = 
			new String(fingerPrint, "ISO-8859-1");
		
		editUser.setPassword(md5Password);
		editUser.setPasswordChanged(false);
		// Two separate clock reads, so the two timestamps can differ by a millisecond.
		editUser.setPasswordChangedTs(new Timestamp(System.currentTimeMillis()));
		editUser.setLastChanged(new Timestamp(System.currentTimeMillis()));
		editUser.setLastChangerId(user.getUserId());
		// Resets the stored mismatch counter to zero along with the new password.
		editUser.setPwdMismatchCount(new Integer(0));

		try { 
			// Mail settings come from the MAIL parameter group, each defaulting to an empty string
			// when unset.
			String senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL", "AdminEmail", "");
			String smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL", "MailServer", "");
			String smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL", "MailUsername", "");
			String smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL", "MailPassword", "");
			
			String vkc_rootURL = WebShare.getRootURL() + WebShare.getContextPath();
			// Subject and texts use the edited user's locale; a null language or template throws
			// here and is handled as a mail failure by the catch below.
			String subject =  WebShare.resources.getMessage(editUser.getLanguage().getLocale(), "vkc.changepassword");
			String recepient = VKCStringUtils.decodeXmlEntities(editUser.getEmail());
			TemplateParser asciiTemplate = TemplateParser.getTemplateParser();
			TemplateParser htmlTemplate = TemplateParser.getTemplateParser();
			// One context map feeds both parsers; the password entry holds the plain password so
			// the templates can show it.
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
			// replacePathVars fills the template placeholder for the edited user before the
			// template is rendered.
			String asciiText = asciiTemplate.createString(ServletUtils.replacePathVars(asciiPath, editUser));
			String htmlText = htmlTemplate.createString(ServletUtils.replacePathVars(htmlPath, editUser));

			MailUtils m = new MailUtils(editUser);
			// The HTML text is always rendered but only sent when the user enabled HTML
			// notifications; otherwise only the plain text goes out.
			if (editUser.isEnableHtmlNotification()) {
				m.sendSMTPMailWithVKCLogo(senderAddr, recepient, subject, asciiText, htmlText, 
						null, null, smtpServer, smtpUsername, smtpPassword);

			} else {
				m.sendSMTPMail(senderAddr, recepient, subject, asciiText, 
						null, null, null, smtpServer, smtpUsername, smtpPassword);
			}

		} catch (Exception e) {
			// Any exception in the block, from settings, templates or sending, lands here, stores
			// the errors under the Struts error key and returns before saveUser, so the new digest
			// is not persisted by this call.
			ActionErrors errors = new ActionErrors();
			errors.add("mailmessage.failure", new ActionError("vkc.administration.newuser.mailfailure"));
			request.setAttribute("org.apache.struts.action.ERROR", errors);
			VKCLogManager.errorLog(this, "1", " - email sending failes: " + e.getMessage(), e);
			return DEFAULT_FORWARD;
		}	

		VKCUserSerializer.saveUser(editUser);
		// Set only after a successful mail and save, so the page can show success.
		form.setPasswordChanged(true);
		// When admins change their own password, the session user is replaced by the saved copy so
		// later requests see the new values.
		if (user.getUserId().equals(editUser.getUserId())) {
			request.getSession().setAttribute("bean.user", editUser);
		}
		return DEFAULT_FORWARD; 
	}

	private ActionForward handleChangePasswordAction(
			ChangeUserPasswordForm form, HttpServletRequest request) 
		throws Exception {
		
		VKCUser user = form.getUser();
		VKCUser editUser = VKCUserSerializer.retrieveUser(form.getUserId());
		String username = editUser.getUser(); 
		// Leading and trailing spaces are dropped before hashing and before mailing, so the mailed
		// password matches the stored digest.
		String newpassword = form.getNewpassword().trim();
		byte[] md5Bytes = (username + newpassword).getBytes("ISO-8859-1");
		MessageDigest digest = MessageDigest.
				getInstance("MD5");
		digest.reset();
		digest.update(md5Bytes);
		byte[] fingerPrint = digest.digest();

		fingerPrint = VKCCoder.base64Encode(fingerPrint);
		String md5Password = 
			new String(fingerPrint, "ISO-8859-1");
		
		editUser.setPassword(md5Password);
		editUser.setPasswordChanged(false);
		editUser.setPasswordChangedTs(new Timestamp(System.currentTimeMillis()));
		editUser.setLastChanged(new Timestamp(System.currentTimeMillis()));
		editUser.setLastChangerId(user.getUserId());
		editUser.setPwdMismatchCount(new Integer(0));

		try { 
			String senderAddr = VKCSysParameterSerializer.retrieveValue("MAIL", "AdminEmail", "");
			String smtpServer = VKCSysParameterSerializer.retrieveValue("MAIL", "MailServer", "");
			String smtpUsername = VKCSysParameterSerializer.retrieveValue("MAIL", "MailUsername", "");
			String smtpPassword = VKCSysParameterSerializer.retrieveValue("MAIL", "MailPassword", "");
			
			String vkc_rootURL = WebShare.getRootURL() + WebShare.getContextPath();
			String subject =  WebShare.resources.getMessage(editUser.getLanguage().getLocale(), "vkc.changepassword");
			String recepient = VKCStringUtils.decodeXmlEntities(editUser.getEmail());
			TemplateParser asciiTemplate = TemplateParser.getTemplateParser();
			TemplateParser htmlTemplate = TemplateParser.getTemplateParser();
			HashMap context = new HashMap();
			context.put("adminEmail", senderAddr);
			context.put("homepage", vkc_rootURL);
			context.put("username", VKCStringUtils.filterUnicodeChars(editUser.getUser()));
			context.put("fullname", VKCStringUtils.filterUnicodeChars(editUser.getFirstname() + " " + editUser.getLastname()));
			context.put("password", newpassword);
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
				m.sendSMTPMailWithVKCLogo(senderAddr, recepient, subject, asciiText, htmlText, 
						null, null, smtpServer, smtpUsername, smtpPassword);

			} else {
				m.sendSMTPMail(senderAddr, recepient, subject, asciiText, 
						null, null, null, smtpServer, smtpUsername, smtpPassword);
			}

		} catch (Exception e) {
			ActionErrors errors = new ActionErrors();
			errors.add("mailmessage.failure", new ActionError("vkc.administration.newuser.mailfailure"));
			request.setAttribute("org.apache.struts.action.ERROR", errors);
			VKCLogManager.errorLog(this, "1", " - email sending failes: " + e.getMessage(), e);
			return DEFAULT_FORWARD;
		}	

		VKCUserSerializer.saveUser(editUser);
		form.setPasswordChanged(true);
		if (user.getUserId().equals(editUser.getUserId())) {
			request.getSession().setAttribute("bean.user", editUser);
		}
		return DEFAULT_FORWARD; 
	}


}
