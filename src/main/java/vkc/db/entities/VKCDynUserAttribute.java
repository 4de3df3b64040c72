/*
 * One named value of a user, tied to the user by userId and carrying an autorization number;
 * setters store what they get with no checks.
 */
package vkc.db.entities;

import java.io.Serializable;

/**
 * A free attribute (name and value) of a user; autorization says who may see it.
 */
public class VKCDynUserAttribute implements Serializable {

    private Integer userId;
    private String name;
    private String value;
    /**
     * An Integer that may be null; this class gives its values no meaning.
     */
    private Integer autorization;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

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

    public Integer getAutorization() {
        return autorization;
    }

    public void setAutorization(Integer autorization) {
        this.autorization = autorization;
    }
}
