package vkc.administration.form;

/**
 * A context of the system parameters with its message key and the message in the user's language,
 * for sorting the contexts by what the user reads.
 */
public class ContextNameKeyBean {

    private String name;
    private String nameKey;
    private String nameValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getNameValue() {
        return nameValue;
    }

    public void setNameValue(String nameValue) {
        this.nameValue = nameValue;
    }
}
