package vkc.db.entities;

import java.io.Serializable;
import java.util.Locale;

/**
 * A language the application speaks.
 */
public class VKCLanguage implements Serializable {

    private Integer languageId;
    private String shortName;
    private String name_key;

    public VKCLanguage(Integer languageId, String shortName, String name_key) {
        this.languageId = languageId;
        this.shortName = shortName;
        this.name_key = name_key;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getName_key() {
        return name_key;
    }

    public Locale getLocale() {
        return new Locale(shortName);
    }

    /**
     * @return the name of the language in that language, from the message resources.
     */
    public String getName() {
        return vkc.view.WebShare.resources.getMessage(getLocale(), name_key);
    }
}
