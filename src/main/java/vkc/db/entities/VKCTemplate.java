package vkc.db.entities;

import java.io.Serializable;

/**
 * The look of the pages a user sees: its name is the folder under templates/.
 */
public class VKCTemplate implements Serializable {

    private String name;

    public VKCTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
