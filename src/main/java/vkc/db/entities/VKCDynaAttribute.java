package vkc.db.entities;

import java.io.Serializable;

/**
 * A free name and value pair attached to a document, category or user.
 */
public class VKCDynaAttribute implements Serializable {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
