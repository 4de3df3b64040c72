/*
 * Ties WebShare's shared state to the container lifecycle. Start-up initialises WebShare from the
 * web application's root path. Shutdown stops its scheduler and then closes logging. Each ended
 * session drops its entry from the activeUsers map that LoginAction fills.
 */
package vkc.view;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.quartz.SchedulerException;

import vkc.misc.VKCLogManager;

/**
 * The web start: initialises WebShare with the web application's directory, and forgets the user
 * of a session that ends.
 */
public class WebShareListener implements ServletContextListener, HttpSessionListener {

    public void contextInitialized(ServletContextEvent event) {
        try {
            WebShare.init(event.getServletContext().getRealPath("/"));
        } catch (Exception e) {
            // contextInitialized declares no checked exceptions, so any failure of init is
            // rethrown unchecked with the cause kept.
            throw new IllegalStateException("WebShare.init failed", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        try {
            // scheduler stays null when init never set it, and the check keeps shutdown from
            // throwing NullPointerException.
            if (WebShare.scheduler != null) WebShare.scheduler.shutdown();
        } catch (SchedulerException e) {
        }
        VKCLogManager.close();
    }

    public void sessionCreated(HttpSessionEvent event) {
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        // The key is the session id, the same key LoginAction uses in put.
        WebShare.activeUsers.remove(event.getSession().getId());
    }
}
