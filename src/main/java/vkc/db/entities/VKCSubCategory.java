package vkc.db.entities;

import java.io.Serializable;

/**
 * The link of a category to one of the categories directly below it.
 */
public class VKCSubCategory implements Serializable {

    private Integer subCategoryId;

    public VKCSubCategory(Integer subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public Integer getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(Integer subCategoryId) {
        this.subCategoryId = subCategoryId;
    }
}
