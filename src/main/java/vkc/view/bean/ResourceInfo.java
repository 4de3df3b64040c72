package vkc.view.bean;

import java.util.Locale;

import org.apache.struts.util.MessageResources;

/**
 * The message resources in one locale, for the mail templates.
 */
public class ResourceInfo {

    private MessageResources resources;
    private Locale locale;

    public ResourceInfo(MessageResources resources, Locale locale) {
        this.resources = resources;
        this.locale = locale;
    }

    public String getMessage(String key) {
        return resources.getMessage(locale, key);
    }
}
