package vkc.db.entities;

import java.io.Serializable;

/**
 * A user of the application.
 */
public class VKCUser implements Serializable {

    private String user;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
