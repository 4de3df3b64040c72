/*
 * Holds the input of the password change page: the id of the user concerned, the new password,
 * whether the change happened and where to go afterwards. validate reports an error only when the
 * change button's parameter is in the request and the password is blank, so other submits of the
 * same form pass unchecked. getUserInfo looks the user up again on each call.
 */
package vkc.administration.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.util.StringUtils;
import vkc.view.bean.UserInfo;
import vkc.view.form.BasicActionForm;

/**
 * The form of the page changing a user's password.
 */
public final class ChangeUserPasswordForm extends BasicActionForm {

    /**
     * Null until an id is set; getUserInfo then returns null without asking the database.
     */
    private Integer userId;
    private String newpassword;
    private boolean passwordChanged;
    private String redirectPath;

    /**
     * A typed password must not be empty.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        // Trimming makes a password of only spaces count as empty, e.g. "   " has trimmed length 0
        // and is rejected; without action.change.password nothing is checked at all.
        if (request.getParameter("action.change.password") != null && (newpassword == null || newpassword.trim().length() == 0)) {
            errors.add("newpassword", new ActionError("vkc.administration.error.password"));
        }
        return errors;
    }

    /**
     * @return the user whose password is changed, null without an id.
     */
    public UserInfo getUserInfo() throws DBException {
        return userId == null ? null : VKCUserSerializer.retrieveUserInfo(userId);
    }

    public String getRedirectPath() {
        // A null or empty redirectPath falls back to "/start.do", so callers always get a path to
        // return to.
        return StringUtils.isEmpty(redirectPath) ? "/start.do" : redirectPath;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getNewpassword() {
        return newpassword;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    public boolean isPasswordChanged() {
        return passwordChanged;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }
}
