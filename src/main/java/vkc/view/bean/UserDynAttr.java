/*
 * Holds the name, value and autorization number of one free user attribute. It is a mutable bean
 * whose getters and setters expose the three constructor values.
 */
package vkc.view.bean;

/**
 * A free user attribute as the user edit page shows it.
 */
public class UserDynAttr {

    private String name;
    private String value;
    /**
     * The number is a plain int, so it can't be null; EditUserIT posts 1 for it and expects 1 in
     * USERATTRIBUTES.AUTORIZATION.
     */
    private int autorization;

    public UserDynAttr(String name, String value, int autorization) {
        this.name = name;
        this.value = value;
        this.autorization = autorization;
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

    public int getAutorization() {
        return autorization;
    }

    public void setAutorization(int autorization) {
        this.autorization = autorization;
    }
}
