/*
 * Renders Velocity templates from the web application directory into strings. getTemplateParser
 * creates and initializes a single shared engine on its first call, then returns a new parser with
 * its own context map. Callers set that map and then call createString with a template path
 * relative to the directory.
 */
package vkc.misc;

import java.io.StringWriter;
import java.util.HashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import vkc.view.WebShare;

/**
 * Fills a Velocity template, named by its path under the web application, with context data.
 */
public class TemplateParser {

    private static VelocityEngine engine = null;

    private HashMap contextData = new HashMap();

    private TemplateParser() {
    }

    public static synchronized TemplateParser getTemplateParser() throws Exception {
        if (engine == null) {
            VelocityEngine ve = new VelocityEngine();
            ve.setProperty("file.resource.loader.path", WebShare.getWebApplicationDir());
            // Velocity's own log output is discarded.
            ve.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            ve.init();
            engine = ve;
        }
        return new TemplateParser();
    }

    public void setContextData(HashMap contextData) {
        this.contextData = contextData;
    }

    /**
     * A missing or faulty template throws Velocity's unchecked exceptions.
     */
    public String createString(String templatePath) {
        StringWriter writer = new StringWriter();
        // The template file is read as UTF-8.
        engine.getTemplate(templatePath, "UTF-8").merge(new VelocityContext(contextData), writer);
        return writer.toString();
    }
}
