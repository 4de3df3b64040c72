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
}
