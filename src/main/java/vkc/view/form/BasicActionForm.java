package vkc.view.form;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

import vkc.db.entities.VKCUser;
import vkc.util.ServletUtils;
import vkc.view.InputFieldConstraints;
import vkc.view.WebShare;

/**
 * The base of the forms: knows the request it was filled from and so the session user.
 */
public class BasicActionForm extends ActionForm {

    private transient HttpServletRequest request;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        this.request = request;
    }

    /**
     * @return the user of the session, null before log in.
     */
    public VKCUser getUser() {
        return request == null ? null : ServletUtils.getUser(request);
    }

    public MessageResources getResources() {
        return WebShare.resources;
    }

    /**
     * @return the session user's locale, the request's before log in.
     */
    public Locale getLocale() {
        VKCUser user = getUser();
        return user != null ? user.getLanguage().getLocale() : request.getLocale();
    }

    /**
     * @return true for null and for a value of blanks only.
     */
    protected boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * @return true when value is a whole number that fits an int.
     */
    protected boolean isParsableInteger(String value) {
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return true when value is no longer than InputFieldConstraints allows for the field;
     *         a null value or a field without limit is valid.
     */
    protected boolean isLengthValid(String value, String fieldKey) {
        String maxLength = InputFieldConstraints.getMaxLength(fieldKey);
        return value == null || maxLength == null || value.length() <= Integer.parseInt(maxLength);
    }
}
