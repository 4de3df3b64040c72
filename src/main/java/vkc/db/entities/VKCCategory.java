/*
 * Holds one category of the archive tree: its id, parent link, name, audit fields, keywords,
 * sub-category references, documents, dynamic attributes and access list. getVirtualDocuments runs
 * the category's stored search query through Search and loads the matching documents filed
 * elsewhere. isProjectCategory compares the parent id with the system parameters. The collections
 * start empty and the getters return the live objects, so callers change the category by editing
 * them.
 */
package vkc.db.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCDocumentSerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.exception.DBException;
import vkc.search.Search;
import vkc.search.SearchResultEntry;
import vkc.security.VKCAcl;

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

    /**
     * The live set is returned, so additions land in the category; setKeywords swaps in another
     * set.
     */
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

    private Integer creatorId;
    private Date created;
    private Integer lastAccessorId;
    private Date lastAccessed;
    private Integer lastChangerId;
    private Date lastChanged;
    /** VKCSubCategory, one for each category right below */
    private List subCategories = new ArrayList();
    /** VKCDocument, the documents filed in the category */
    private List documents = new ArrayList();
    /** VKCDynaAttribute */
    private List dynaAttributes = new ArrayList();
    /**
     * Every category starts with an empty VKCAcl rather than null.
     */
    private VKCAcl acl = new VKCAcl();

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Integer getLastAccessorId() {
        return lastAccessorId;
    }

    public void setLastAccessorId(Integer lastAccessorId) {
        this.lastAccessorId = lastAccessorId;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public Integer getLastChangerId() {
        return lastChangerId;
    }

    public void setLastChangerId(Integer lastChangerId) {
        this.lastChangerId = lastChangerId;
    }

    public Date getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Date lastChanged) {
        this.lastChanged = lastChanged;
    }

    /**
     * There is no setter for this list; the category copy clears the list and refills it in place.
     */
    public List getSubCategories() {
        return subCategories;
    }

    public List getDocuments() {
        return documents;
    }

    public void setDocuments(List documents) {
        this.documents = documents;
    }

    public List getDynaAttributes() {
        return dynaAttributes;
    }

    public VKCAcl getAcl() {
        return acl;
    }

    public void setAcl(VKCAcl acl) {
        this.acl = acl;
    }

    /**
     * @return the documents of other categories the category's search query finds and the user
     *         may read, none without a query
     */
    public List getVirtualDocuments(VKCUser user) throws DBException {
        // The result is never null. It is empty when no query is stored, when the query is empty,
        // or when Search returns null.
        List virtualDocuments = new ArrayList();
        VKCSearchQuery query = VKCCategorySerializer.retrieveSearchQuery(categoryId);
        if (query == null || query.isEmpty()) {
            return virtualDocuments;
        }
        // The hits are taken as Search returns them for this user, and the query's own category id
        // is passed along. This method filters them only by category.
        List hits = Search.search(query.getSearchQuery(), query.getFrom(), query.getUntil(), query.getSelectedResultLimitation(), user,
                query.getCategoryId());
        if (hits == null) {
            return virtualDocuments;
        }
        for (Iterator it = hits.iterator(); it.hasNext();) {
            VKCDocument doc = VKCDocumentSerializer.retrieveDocument(((SearchResultEntry) it.next()).getDocumentId());
            // Skips hits the serializer no longer returns, and documents filed in this very
            // category, which already count among its real documents. Hits keep the search order,
            // and a document hit twice is added twice.
            if (doc != null && !categoryId.equals(doc.getCategoryId())) {
                virtualDocuments.add(doc);
            }
        }
        return virtualDocuments;
    }

    /**
     * @return true for a project: a category right below PROJECTMANAGEMENT/ProjectsRootCategoryId
     *         while the project management is enabled
     */
    public boolean isProjectCategory() throws DBException {
        // The null check comes first, so the root category is never a project. The enabled flag is
        // checked before the root id, so the projects root id is read only while project
        // management is on.
        return parentCategoryId != null && VKCSysParameterSerializer.isProjectManagementEnabled()
                && parentCategoryId.intValue() == VKCSysParameterSerializer.getProjectsRootCategoryId();
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the attribute of that name, null when the category has none
     */
    public VKCDynaAttribute getDynaAttribute(String name) {
        // name must not be null. The first attribute with exactly that name, compared
        // case-sensitively, is returned.
        for (Iterator it = dynaAttributes.iterator(); it.hasNext();) {
            VKCDynaAttribute attr = (VKCDynaAttribute) it.next();
            if (name.equals(attr.getName())) {
                return attr;
            }
        }
        return null;
    }
}
