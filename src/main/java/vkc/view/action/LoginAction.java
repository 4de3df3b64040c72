/*
 * Handles the login page. A non-POST request only shows the form. A POST with both fields filled
 * goes to UserHelper.authenticate. On success the user and the user's locale go into a new or
 * existing session, the user is registered in WebShare.activeUsers under the session id, and the
 * browser is redirected to the start page. Empty fields, and each of the five authentication
 * exceptions, become one global error message shown on the login page again.
 */
package vkc.view.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

import vkc.db.entities.VKCUser;
import vkc.db.helper.UserHelper;
import vkc.exception.DisabledUserAccountException;
import vkc.exception.MaxAllowedUsersExceededException;
import vkc.exception.PasswordMismatchException;
import vkc.exception.UnknownUserException;
import vkc.exception.UserAccountNotEnabledException;
import vkc.util.StringUtils;
import vkc.view.WebShare;
import vkc.view.form.LoginForm;

/**
 * Shows the login page, and logs the user in through UserHelper.authenticate: the user is kept in
 * the session as "bean.user" and the start page shows.
 */
public class LoginAction extends Action {

    private static final ActionForward LOGIN_FORWARD = new ActionForward("/templates/${template.name}/login.jsp");
    /**
     * Redirect is true, so the browser fetches /start.do with a new GET, and reloading the start
     * page does not resend the login POST.
     */
    private static final ActionForward START_FORWARD = new ActionForward("/start.do", true);

    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        LoginForm form = (LoginForm) actionForm;
        // A GET, as on the first visit, shows the empty form without validating it, so no error
        // appears.
        if (!"POST".equals(request.getMethod())) {
            return LOGIN_FORWARD;
        }
        ActionMessage error = null;
        // The empty-field check runs before authenticate, so a blank name or password never
        // reaches UserHelper.
        if (StringUtils.isEmpty(form.getUsername()) || StringUtils.isEmpty(form.getPassword())) {
            error = new ActionMessage("login.error.empty");
        } else {
            try {
                VKCUser user = UserHelper.authenticate(form.getUsername(), form.getPassword(), request);
                // getSession(true) creates a session when the request has none, so the attributes
                // below always have a place.
                HttpSession session = request.getSession(true);
                session.setAttribute("bean.user", user);
                session.setAttribute(Globals.LOCALE_KEY, user.getLanguage().getLocale());
                // The session id key lets WebShareListener.sessionDestroyed remove this entry when
                // the session ends.
                WebShare.activeUsers.put(session.getId(), user);
                return START_FORWARD;
            } catch (UnknownUserException e) {
                error = new ActionMessage("login.error.unknown");
            } catch (DisabledUserAccountException e) {
                error = new ActionMessage("login.error.disabled");
            } catch (PasswordMismatchException e) {
                // The exception message becomes the message argument, for example for a count
                // shown in the text.
                error = new ActionMessage("login.error.password", e.getMessage());
            } catch (UserAccountNotEnabledException e) {
                error = new ActionMessage("login.error.locked", e.getMessage());
            } catch (MaxAllowedUsersExceededException e) {
                error = new ActionMessage("login.error.maxusers");
            }
        }
        // Exactly one error reaches this point: the empty-field error or the one from the caught
        // exception. Any other exception from authenticate leaves execute uncaught.
        ActionMessages errors = new ActionMessages();
        errors.add(ActionMessages.GLOBAL_MESSAGE, error);
        saveErrors(request, errors);
        return LOGIN_FORWARD;
    }
}
