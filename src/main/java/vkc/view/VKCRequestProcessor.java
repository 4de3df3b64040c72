/*
 * Checks each request before Struts handles it: a request without a session user goes on only for
 * the /login path, and any other request is redirected to login.do. Forward paths and the input
 * pages of failed validation get ${template.name} replaced by the session user's template name; a
 * forward falls back to "default" when there is no user.
 */
package vkc.view;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.RequestProcessor;
import org.apache.struts.config.ForwardConfig;

import vkc.db.entities.VKCUser;
import vkc.util.ServletUtils;

/**
 * Sends a request without a session user to the login page, and fills ${template.name} in the
 * forwards with the session user's template.
 */
public class VKCRequestProcessor extends RequestProcessor {

    protected boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
        try {
            // processPath runs only when no user is found, because the check short-circuits.
            if (ServletUtils.getUser(request) != null || "/login".equals(processPath(request, response))) {
                return true;
            }
            // A failed redirect is ignored, and the request still stops with false.
            response.sendRedirect(request.getContextPath() + "/login.do");
        } catch (IOException e) {
        }
        return false;
    }

    protected void processForwardConfig(HttpServletRequest request, HttpServletResponse response,
            ForwardConfig forward) throws IOException, ServletException {
        VKCUser user = ServletUtils.getUser(request);
        if (forward != null && forward.getPath().indexOf("${template.name}") >= 0) {
            String path = user != null ? ServletUtils.replacePathVars(forward.getPath(), user)
                    : forward.getPath().replaceAll("\\$\\{template\\.name\\}", "default");
            // A new forward that keeps the redirect flag, so the configured forward keeps its
            // placeholder for later users.
            forward = new ActionForward(path, forward.getRedirect());
        }
        super.processForwardConfig(request, response, forward);
    }

    /**
     * Fills ${template.name} in the input page a form that fails validation goes back to.
     */
    protected void internalModuleRelativeForward(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        VKCUser user = ServletUtils.getUser(request);
        // Without a user the uri keeps its placeholder unchanged.
        super.internalModuleRelativeForward(user != null ? ServletUtils.replacePathVars(uri, user) : uri, request, response);
    }
}
