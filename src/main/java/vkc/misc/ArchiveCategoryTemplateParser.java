package vkc.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import vkc.db.entities.VKCAclEntry;
import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCUserSerializer;
import vkc.util.FileUtils;
import vkc.util.ServletUtils;
import vkc.util.VKCStringUtils;
import vkc.view.bean.ResourceInfo;

/**
 * Fills the index templates of a category archive (templates/<template>/velocitytemplates/archive)
 * for one category folder: the HTML and XML index, the version index of a document and, for a
 * project, its contacts and state. Write errors are logged.
 */
public class ArchiveCategoryTemplateParser {

    private static final String TEMPLATES = "templates/${template.name}/velocitytemplates/archive/";

    private TemplateParser parser;
    private VKCUser user;
    private VKCCategory currentCategory;
    private ResourceInfo resources;
    /** maps of "category" and "link", the root first */
    private List parentCategories = new ArrayList();
    /** maps of "category" and "link" */
    private List subCategories = new ArrayList();
    private List documents = new ArrayList();
    private List virtualDocuments = new ArrayList();
    /** file name in the folder by document id */
    private HashMap fileNames = new HashMap();

    public ArchiveCategoryTemplateParser() throws Exception {
        parser = TemplateParser.getTemplateParser();
    }

    public void setUser(VKCUser user) {
        this.user = user;
    }

    public void setCurrentCategory(VKCCategory currentCategory) {
        this.currentCategory = currentCategory;
    }

    public void setResources(ResourceInfo resources) {
        this.resources = resources;
    }

    /**
     * @param link the subcategory's index relative to this folder
     */
    public void addSubCategory(VKCCategory category, String link) {
        subCategories.add(link(category, link));
    }

    /**
     * Adds the next category above this one, the root first; its link climbs out of the folders
     * of the parents added later.
     */
    public void addParentCategory(VKCCategory category) {
        parentCategories.add(link(category, ArchiveCategory.indexFileName));
        for (Iterator it = parentCategories.iterator(); it.hasNext();) {
            HashMap parent = (HashMap) it.next();
            parent.put("link", "../" + parent.get("link"));
        }
    }

    private static HashMap link(VKCCategory category, String link) {
        HashMap map = new HashMap();
        map.put("category", category);
        map.put("link", link);
        return map;
    }

    public void addDocument(VKCDocument doc) {
        documents.add(doc);
    }

    public void addVirtualDocument(VKCDocument doc) {
        virtualDocuments.add(doc);
    }

    public void addDocumentFilename(Integer documentId, String fileName) {
        fileNames.put(documentId, fileName);
    }

    /**
     * @param includeVersion whether documents with older versions link their version index
     */
    public void createIndexFile(String path, boolean includeVersion) {
        HashMap context = context();
        context.put("includeVersion", Boolean.valueOf(includeVersion));
        write("index.html", context, path);
    }

    /**
     * @param versions the document first, then its older versions
     */
    public void createDocumentIndexFile(String path, List versions) {
        HashMap context = context();
        context.put("versions", versions);
        write("document_index.html", context, path);
    }

    public void createXMLFile(String path) {
        write("index.xml", context(), path);
    }

    /**
     * Lists the users the project category grants rights to.
     */
    public void createProjectContactFile(String path) {
        List contacts = new ArrayList();
        try {
            for (Iterator it = currentCategory.getAcl().getAclEntries().iterator(); it.hasNext();) {
                VKCAclEntry entry = (VKCAclEntry) it.next();
                String type = entry.getAclType().getName();
                if ((type.equals("user") || type.equals("owner")) && entry.getAccessorId() != null) {
                    VKCUser contact = VKCUserSerializer.retrieveUser(entry.getAccessorId());
                    if (contact != null && !contacts.contains(contact)) contacts.add(contact);
                }
            }
        } catch (Exception e) {
            VKCLogManager.errorLog(this, "", e.getMessage(), e);
        }
        HashMap context = context();
        context.put("contacts", contacts);
        write("projectcontacts.html", context, path);
    }

    /**
     * Shows the project's attributes and how many documents it holds.
     */
    public void createProjectStateFile(String path) {
        write("projectstate.html", context(), path);
    }

    private HashMap context() {
        HashMap context = new HashMap();
        context.put("category", currentCategory);
        context.put("user", user);
        context.put("resources", resources);
        context.put("parents", parentCategories);
        context.put("subCategories", subCategories);
        context.put("documents", documents);
        context.put("virtualDocuments", virtualDocuments);
        context.put("fileNames", fileNames);
        context.put("versionIndexPrefix", ArchiveCategory.documentIndexFileName + "id_");
        context.put("vkcstringutils", new VKCStringUtils());
        return context;
    }

    private void write(String template, HashMap context, String path) {
        try {
            parser.setContextData(context);
            String text = parser.createString(ServletUtils.replacePathVars(TEMPLATES + template, user));
            FileUtils.saveString(new File(path), text, "UTF-8", true);
        } catch (Exception e) {
            VKCLogManager.errorLog(this, "", "writing " + path + " failed: " + e.getMessage(), e);
        }
    }
}
