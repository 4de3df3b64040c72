package vkc.db.entities;

import java.io.Serializable;

/**
 * An additional attribute of documents; on a document it carries the document's value.
 */
public class VKCAddAttribute implements Serializable {

    private Integer attrId;
    private String valuestring;

    public VKCAddAttribute(Integer attrId, String valuestring) {
        this.attrId = attrId;
        this.valuestring = valuestring;
    }

    public Integer getAttrId() {
        return attrId;
    }

    public String getValuestring() {
        return valuestring;
    }
}
