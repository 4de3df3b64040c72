/*
 * Holds the export options sent from the maintenance page and gathers what an export of one
 * category carries. The request sets categoryId and the flags. getCategory then loads the category
 * once, and setAllExportObjects walks it through addCategory. That walk fills the category,
 * document and query collections and collects group and user ids from ACL entries and document
 * publishers. The groups are loaded next and add their members to the user ids, and then the users
 * and their registered queries are loaded. The export code reads the results through the getters
 * and stores the file size and path made back here.
 */
package vkc.administration.form;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCSubCategory;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.db.serializer.VKCUserRegSearchQuerySerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.view.WebShare;

/**
 * The form of the export of a category (categoryId), with its subcategories (recursive), the
 * older versions of its documents (includeVersion) and its virtual documents; it gathers what the
 * export carries and keeps the size and path of the export file made.
 */
public final class ExportMaintenanceForm extends SystemMaintenanceForm {

    /** the size of the copy buffer of the export file */
    public final int BUFFER = 2048;

    /**
     * Defaults to category 1 until the request sets another id.
     */
    private Integer categoryId = new Integer(1);
    /**
     * Cache for getCategory, cleared by reset so that the id of the next request is loaded afresh.
     */
    private VKCCategory category = null;
    private boolean recursive = false;
    private boolean includeVersion = false;
    private boolean virtualDocuments = false;

    /**
     * The export collections stay null until setAllExportObjects runs, so their getters return
     * null before that.
     */
    private HashSet exportCategories = null;
    private HashSet exportDocuments = null;
    private HashSet exportGroups = null;
    private HashSet exportUsers = null;
    /** VKCSearchQuery by category id */
    private HashMap exportQueries = null;
    /**
     * Holds the registered search queries of every exported user, each stamped with its user id.
     */
    private List exportUserQueries = null;

    /**
     * These three fields are left alone by reset, so a finished export can still be shown on the
     * next page.
     */
    private String fileSize = null;
    private File exportFile = null;
    private String exportFilePath = null;

    /**
     * Unchecks the flags, which only a checked box sends; the size and path of an export made
     * stay for the page.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        setSelectedContext("EXPORT");
        recursive = false;
        includeVersion = false;
        virtualDocuments = false;
        // Dropping the cached category makes getCategory reload it for the categoryId of this
        // request.
        category = null;
    }

    /**
     * Gathers the category (with its subcategories when recursive) and their search queries, the
     * documents of the categories (with their older versions when includeVersion), the groups the
     * categories grant rights to, and the users granted rights, in those groups or publishing the
     * documents, with their registered search queries.
     */
    public void setAllExportObjects() throws DBException {
        // Fresh collections on each call, so a second export does not carry over objects from the
        // first.
        exportCategories = new HashSet();
        exportDocuments = new HashSet();
        exportQueries = new HashMap();
        // TreeSets merge an id reached through several categories or documents and hand the ids
        // out in ascending order.
        Set groupIds = new TreeSet();
        Set userIds = new TreeSet();
        // addCategory fills the category, document and query collections and adds to both id sets
        // along the way.
        addCategory(getCategory(), groupIds, userIds);

        exportGroups = new HashSet();
        for (Iterator it = groupIds.iterator(); it.hasNext();) {
            VKCGroup group = VKCGroupSerializer.retrieveGroup((Integer) it.next());
            // A group id that retrieves no group is skipped.
            if (group != null) {
                exportGroups.add(group);
                // Member ids join the users found through ACLs and publishers, and the set loads a
                // shared user only once.
                userIds.addAll(group.getGroupUserIds());
            }
        }
        exportUsers = new HashSet();
        exportUserQueries = new ArrayList();
        for (Iterator it = userIds.iterator(); it.hasNext();) {
            Integer userId = (Integer) it.next();
            VKCUser user = VKCUserSerializer.retrieveUser(userId);
            if (user != null) {
                exportUsers.add(user);
                // Takes the values of the map that holds the user's registered queries.
                for (Iterator queries = VKCUserRegSearchQuerySerializer.retrieveSearchQueries(userId).values().iterator(); queries.hasNext();) {
                    VKCSearchQuery query = (VKCSearchQuery) queries.next();
                    // Stamps the owner on each query, since the flat list does not say which user
                    // a query belongs to.
                    query.setUserId(userId);
                    exportUserQueries.add(query);
                }
            }
        }
    }

    private void addCategory(VKCCategory cat, Set groupIds, Set userIds) throws DBException {
        exportCategories.add(cat);
        // A category without a search query simply gets no entry in exportQueries.
        VKCSearchQuery query = VKCCategorySerializer.retrieveSearchQuery(cat.getCategoryId());
        if (query != null) {
            exportQueries.put(cat.getCategoryId(), query);
        }
        for (Iterator it = cat.getAcl().getAclEntries().iterator(); it.hasNext();) {
            VKCAclEntry entry = (VKCAclEntry) it.next();
            String type = entry.getAclType().getName();
            // Entries without an accessor are skipped; "group" entries give group ids, "user" and
            // "owner" entries give user ids, and any other type is ignored.
            if (entry.getAccessorId() != null && type.equals("group")) {
                groupIds.add(entry.getAccessorId());
            } else if (entry.getAccessorId() != null && (type.equals("user") || type.equals("owner"))) {
                userIds.add(entry.getAccessorId());
            }
        }
        for (Iterator it = cat.getDocuments().iterator(); it.hasNext();) {
            VKCDocument doc = (VKCDocument) it.next();
            if (includeVersion) {
                // Adds everything getAllVersions returns for the document instead of the document
                // alone.
                exportDocuments.addAll(doc.getAllVersions());
            } else {
                exportDocuments.add(doc);
            }
            // Publishers are exported too, so a document does not refer to a user missing from the
            // export.
            if (doc.getPublisherId() != null) {
                userIds.add(doc.getPublisherId());
            }
        }
        // Depth first: for category 1 with subcategories 2 and 3, where 3 holds 4, the visiting
        // order is 1, 2, 3, 4.
        if (recursive) {
            for (Iterator it = cat.getSubCategories().iterator(); it.hasNext();) {
                addCategory(VKCCategorySerializer.retrieveCategory(((VKCSubCategory) it.next()).getSubCategoryId()), groupIds, userIds);
            }
        }
    }

    /**
     * Loads the category on first call and returns the cached one after that.
     */
    public VKCCategory getCategory() throws DBException {
        if (category == null) {
            category = VKCCategorySerializer.retrieveCategory(categoryId);
        }
        return category;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The language of the logged-in user, as BasicActionForm supplies it.
     */
    public Integer getLanguageId() {
        return getUser().getLanguage().getLanguageId();
    }

    public boolean getRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean getIncludeVersion() {
        return includeVersion;
    }

    public void setIncludeVersion(boolean includeVersion) {
        this.includeVersion = includeVersion;
    }

    public boolean isVirtualDocuments() {
        return virtualDocuments;
    }

    public void setVirtualDocuments(boolean virtualDocuments) {
        this.virtualDocuments = virtualDocuments;
    }

    public HashSet getExportCategories() {
        return exportCategories;
    }

    public HashSet getExportDocuments() {
        return exportDocuments;
    }

    public HashSet getExportGroups() {
        return exportGroups;
    }

    public HashSet getExportUsers() {
        return exportUsers;
    }

    public HashMap getExportQueries() {
        return exportQueries;
    }

    public List getExportUserQueries() {
        return exportUserQueries;
    }

    /**
     * @return the directory of the system parameter ARCHIVECATEGORY/ArchiveCategoryPath, without
     *         one WEB-INF/archives in the web application
     */
    public File getArchiveDirectory() {
        // A missing parameter yields the empty default, which selects the fallback below.
        String path = WebShare.getSysParameterValue("ARCHIVECATEGORY", "ArchiveCategoryPath", "");
        // With no path set, the result is WEB-INF/archives under the web application directory,
        // made absolute.
        return (isEmpty(path) ? new File(WebShare.getWebApplicationDir(), "WEB-INF/archives") : new File(path)).getAbsoluteFile();
    }

    public String getArchiveDirectoryPath() {
        return getArchiveDirectory().getAbsolutePath();
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public File getExportFile() {
        return exportFile;
    }

    public void setExportFile(File exportFile) {
        this.exportFile = exportFile;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }
}
