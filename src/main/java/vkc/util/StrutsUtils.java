package vkc.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts helpers.
 */
public class StrutsUtils {

    /**
     * Adds the message of key, filled with args, to the request's messages (html:messages
     * message="true" shows them).
     */
    public static void addInfoMessage(HttpServletRequest request, String key, String[] args) {
        ActionMessages messages = (ActionMessages) request.getAttribute(Globals.MESSAGE_KEY);
        if (messages == null) {
            messages = new ActionMessages();
            request.setAttribute(Globals.MESSAGE_KEY, messages);
        }
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(key, args));
    }
}
