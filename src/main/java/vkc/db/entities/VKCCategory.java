package vkc.db.entities;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A category of the archive; categories form a tree under the root category.
 */
public class VKCCategory implements Serializable {

    public static final int FLAG_CREATED = 0;
    public static final int FLAG_ACTIVE = 1;

    private Integer categoryId;
    /** VKCKeywords, the most telling first */
    private Set keywords = new LinkedHashSet();

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Set getKeywords() {
        return keywords;
    }

    public void setKeywords(Set keywords) {
        this.keywords = keywords;
    }

    private String name;
    private Integer parentCategoryId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the id of the category above, null for the root
     */
    public Integer getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(Integer parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }
}
