package vkc.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import vkc.db.entities.VKCUser;

/**
 * Servlet helpers.
 */
public class ServletUtils {

    /**
     * @return the user kept in the session as "bean.user", null without a session or user.
     */
    public static VKCUser getUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (VKCUser) session.getAttribute("bean.user");
    }

    /**
     * @return path with ${template.name} replaced by the name of the user's template.
     */
    public static String replacePathVars(String path, VKCUser user) {
        return path.replaceAll("\\$\\{template\\.name\\}", user.getTemplate().getName());
    }
}
