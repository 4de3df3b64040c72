package vkc.db.entities;

import java.io.Serializable;

/**
 * A keyword (search term).
 */
public class VKCKeyword implements Serializable {

    private String term;

    public VKCKeyword(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    /**
     * Keywords are equal when their terms are, so a set holds each term once.
     */
    public boolean equals(Object o) {
        return o instanceof VKCKeyword && String.valueOf(term).equals(String.valueOf(((VKCKeyword) o).term));
    }

    public int hashCode() {
        return String.valueOf(term).hashCode();
    }
}
