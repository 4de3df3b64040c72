package vkc.administration.form;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.LabelValueBean;

import vkc.db.entities.VKCCategory;
import vkc.db.entities.VKCDocument;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCMigrationObjects;
import vkc.db.entities.VKCSearchQuery;
import vkc.db.entities.VKCSubCategory;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCCategorySerializer;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.FileUtils;
import vkc.util.StringUtils;
import vkc.util.VKCCategoryAbsPath;
import vkc.util.ZipUtils;
import vkc.view.WebShare;
import vkc.view.bean.GroupInfo;
import vkc.view.bean.UserInfo;

/**
 * Struts form for the three-step import of an uploaded zip. It holds the users, groups,
 * categories, documents and queries read from that zip, plus the rename choices made when imported
 * names clash with existing ones.
 */
public final class ImportMaintenanceForm extends SystemMaintenanceForm {

  // State
  public final int STEP_PREPARE = 1;

  public final int STEP_SHOWCONFLICTS = 2;

  public final int STEP_IMPORT = 3;

  // An import file
  private FormFile importFile = null;

  // The users from the import file
  private HashSet<VKCUser> importUser = null;

  // The groups from the import file
  private HashSet<VKCGroup> importGroups = null;

  // The categories from the import file
  private HashSet<VKCCategory> importCategories = null;

  // The documents from the import file
  private HashSet<VKCDocument> importDocuments = null;

  /**
   * User search queries read from the same Objects.xml entry as the other import data.
   */
  private List<VKCSearchQuery> importUserQueries = null;

  /**
   * Category search queries from the import file, keyed by Integer.
   */
  private HashMap<Integer, VKCSearchQuery> importQueries = null;

  // The user names from the import file
  private String[] importUserName = new String[0];

  // The group names from the import file
  private String[] importGroupName = new String[0];

  // The relationship between the id and the category's name
  private HashMap categoryIds = new HashMap();

  /**
   * Keyed by imported category id. getPath uses the Integer it yields as the directory name for
   * that category.
   */
  private HashMap categoryIdsReverse = new HashMap();

  // The relationship between the id and the user's name
  private HashMap userIds = new HashMap();

  // The relationship between the id and the group's name
  private HashMap groupIds = new HashMap();

  // The relationship between the id and the documents's name
  private HashMap documentIds = new HashMap();

  // The category
  private VKCCategory category = null;

  // The category' id
  private Integer categoryId = new Integer(1);

  // This String is for the conversion result
  private String conversionResponse = null;

  // Flag
  private boolean selfNameGen = false;

  // Save the User's name with which he can register
  private List userConflictNames = null;

  /**
   * Beans filled from the request: label is the original imported group name, value is the name
   * chosen for it.
   */
  private List groupConflictNames = null;

  // The import step
  private int step = STEP_PREPARE;

  // Here is the path for the Migration objects
  private String pathForObjects = "";

  // This hashMap contains the new names of the user
  private HashMap conflictUserNames = new HashMap();

  // This hashMap contains the new names of the group
  private HashMap conflictGroupNames = new HashMap();

  // The user's Infos (all user in the database)
  private List userInfos = null;

  // The group's Infos (all group in the database)
  private List groupInfos = null;

  /****************************************************************************
   * 
   * RESET
   * 
   ****************************************************************************/

  public void reset(ActionMapping mapping, HttpServletRequest request) {

    super.reset(mapping, request);

    // categoryId falls back to 1 on every reset, so requests that do not send it target category
    // 1.
    categoryId = new Integer(1);
    // An unticked checkbox sends nothing, so the box holds only what this request sends.
    selfNameGen = false;

    // determine users and the groups, which are stored in the database
    if (userInfos == null) { // check whether the names of the account are set

      // The list is assigned before loading. A failed load leaves it empty, and the null check
      // above stops it being retried for this form instance.
      this.userInfos = new ArrayList();

      try {

        List subsetInfos = VKCUserSerializer.retrieveUserInfos();
        Iterator iter = subsetInfos.iterator();
        UserInfo user = null;

        LabelValueBean label = null;

        while (iter.hasNext()) {

          user = (UserInfo) iter.next();
          // Shown label is the full name; submitted value is the username.
          label = new LabelValueBean(user.getFullName(), user.getUsername());
          this.userInfos.add(label);

        }

      } catch (DBException e) {

        VKCLogManager
            .errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);

      }

      // The context is set only on the first reset of a form instance, together with the user list
      // load.
      setSelectedContext("IMPORT");

    }

    if (groupInfos == null) { // check whether the group names are set

      this.groupInfos = new ArrayList();

      try {

        List subsetInfos = VKCGroupSerializer.retrieveGroupInfos();
        Iterator iter = subsetInfos.iterator();
        GroupInfo group = null;

        LabelValueBean label = null;

        while (iter.hasNext()) {

          group = (GroupInfo) iter.next();
          // Groups use their name both as label and as submitted value.
          label = new LabelValueBean(group.getName(), group.getName());
          this.groupInfos.add(label);

        }

      } catch (DBException e) {

        VKCLogManager
            .errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);

      }

    }

  }

  /****************************************************************************
   * 
   * VALIDATE
   * 
   ****************************************************************************/

  public ActionErrors validate(ActionMapping mapping,
      HttpServletRequest request) {

    // The file check applies only in STEP_PREPARE when "action.import" was sent. The extension
    // test is case-sensitive and needs no dot: "data.zip" passes, "DATA.ZIP" fails.
    ActionErrors errors = new ActionErrors();

    // Internal logic
    if (getStep() == STEP_PREPARE
        && request.getParameter("action.import") != null) {

      // Check the import file
      if (getImportFile() == null || getImportFile().getFileName() == null
          || StringUtils.normalize(getImportFile().getFileName()).length() == 0) {

        errors.add("file", new ActionError("error.document.no.file"));

      } else if (!importFile.getFileName().endsWith("zip")) {

        errors.add("file", new ActionError("error.document.file.false"));

      }

    }

    // Synchronize the Conflict Names
    synchronizeConflictNames(errors);

    // The conflict check runs on every validation, whatever the step.
    return errors;
  }

  /**
   * This method is the synchronize the Conflict-Names.
   * 
   * @return
   */
  private ActionErrors synchronizeConflictNames(ActionErrors errors) {

    // Maps are rebuilt from the submitted beans on each call, from original name (label) to new
    // name (value). One conflict string collects both user and group names, so a single error
    // lists them all.
    this.conflictUserNames = new HashMap();
    this.conflictGroupNames = new HashMap();
    LabelValueBean conflictName = null;
    Iterator iter = null;
    String conflict = "";

    if (this.userConflictNames != null && this.userConflictNames.size() > 0) {

      iter = this.getUserConflictNames().iterator();

      while (iter.hasNext()) {

        conflictName = (LabelValueBean) iter.next();

        // A chosen name that equals another imported name clashes with that entry. Keeping the
        // original name, where value equals label, is not flagged here.
        if (this.getImportUserName() != null
            && this.containsImportName(this.getImportUserName(), conflictName
                .getValue())
            && !conflictName.getValue().equals(conflictName.getLabel())
            && conflict.indexOf(conflictName.getValue()) == -1) {

          if (conflict.equals("")) {

            conflict += conflictName.getValue();

          } else {

            conflict += ", " + conflictName.getValue();

          }

        }

        // Entries with an empty value stay out of the map. getNewUserName then generates a "_mig"
        // name for them.
        if (!conflictName.getValue().equals("")) {

          // The first entry claiming a new name keeps it. Any later entry choosing the same name
          // is reported as a conflict. The indexOf check keeps each name from being listed twice.
          if (!this.conflictUserNames.containsValue(conflictName.getValue())) {

            this.conflictUserNames.put(conflictName.getLabel(), conflictName
                .getValue());

          } else if (conflict.indexOf(conflictName.getValue()) == -1) {

            if (conflict.equals("")) {

              conflict += conflictName.getValue();

            } else {

              conflict += ", " + conflictName.getValue();

            }

          }

        }

      }

    }

    if (this.groupConflictNames != null && this.groupConflictNames.size() > 0) {

      iter = this.getGroupConflictNames().iterator();

      while (iter.hasNext()) {

        conflictName = (LabelValueBean) iter.next();

        if (this.getImportGroupName() != null
            && this.containsImportName(this.getImportGroupName(), conflictName
                .getValue())
            && !conflictName.getValue().equals(conflictName.getLabel())
            && conflict.indexOf(conflictName.getValue()) == -1) {

          if (conflict.equals("")) {

            conflict += conflictName.getValue();

          } else {

            conflict += ", " + conflictName.getValue();

          }

        }

        if (!conflictName.getValue().equals("")) {

          // Same first-wins rule as for users, applied to group names.
          if (!this.conflictGroupNames.containsValue(conflictName.getValue())) {

            this.conflictGroupNames.put(conflictName.getLabel(), conflictName
                .getValue());

          } else if (conflict.indexOf(conflictName.getValue()) == -1) {

            if (conflict.equals("")) {

              conflict += conflictName.getValue();

            } else {

              conflict += ", " + conflictName.getValue();

            }

          }

        }

      }

    }

    // Any clash adds the error and forces the form back to STEP_SHOWCONFLICTS.
    if (!conflict.equals("")) {

      errors.add("", new ActionError("error.username_in_use", conflict));
      this.step = STEP_SHOWCONFLICTS;

    }

    return errors;

  }

  /**
   * This method gets the Categories from the File.
   * 
   * @return
   */
  public HashSet getImportCategories() {

    return importCategories;

  }

  /**
   * This method sets the Categories from the File.
   */
  public void setImportCategories(HashSet importCategories) {

    this.importCategories = importCategories;

  }

  /**
   * This method gets the Groups from the File.
   * 
   * @return
   */
  public HashSet getImportGroups() {

    return importGroups;

  }

  /**
   * This method sets the Groups from the File.
   */
  public void setImportGroups(HashSet importGroups) {

    this.importGroups = importGroups;

  }

  /**
   * This method gets the Users from the File.
   * 
   * @return
   */
  public HashSet getImportUser() {

    return importUser;

  }

  /**
   * This method sets the Users from the File.
   */
  public void setImportUser(HashSet importUser) {

    this.importUser = importUser;

  }

  /**
   * This method gets the File.
   * 
   * @return
   */
  public FormFile getImportFile() {

    return importFile;

  }

  /**
   * This method sets the File.
   * 
   * @param importFile
   */
  public void setImportFile(FormFile importFile) {

    this.importFile = importFile;

  }

  /**
   * This method gets the Archive directory path.
   * 
   */
  public String getArchiveDirectoryPath() {

    return getArchiveDirectory().getAbsolutePath();

  }

  /**
   * This method gets the Archive directory.
   * 
   */
  public File getArchiveDirectory() {

    File file = null;

    // An empty system parameter falls back to WEB-INF/archives under the web application
    // directory. The result is always absolute.
    String path = WebShare.getSysParameterValue("ARCHIVECATEGORY",
        "ArchiveCategoryPath", "");

    if (isEmpty(path)) {

      file = new File(WebShare.getWebApplicationDir(),
          "WEB-INF/archives");

    } else {

      file = new File(path);

    }

    return file.getAbsoluteFile();

  }

  /**
   * This method gets the CategoryIds.
   * 
   * @return
   */
  public HashMap getCategoryIds() {

    return categoryIds;

  }

  /**
   * This method sets the CategoryIds.
   * 
   */
  public void setCategoryIds(HashMap categoryIds) {

    this.categoryIds = categoryIds;

  }

  /**
   * This method gets the GroupIds.
   * 
   * @return
   */
  public HashMap getGroupIds() {

    return groupIds;

  }

  /**
   * This method sets the GroupIds.
   * 
   */
  public void setGroupIds(HashMap groupIds) {

    this.groupIds = groupIds;

  }

  /**
   * This method gets the UserIds.
   * 
   * @return
   */
  public HashMap getUserIds() {

    return userIds;

  }

  /**
   * This method sets the UserIds.
   * 
   */
  public void setUserIds(HashMap userIds) {

    this.userIds = userIds;

  }

  /**
   * This method gets the Category.
   * 
   * @return
   */
  public VKCCategory getCategory() {

    // Loaded lazily from categoryId and cached. On a DBException it stays null and the next call
    // tries again. Changing categoryId later does not reload a cached category.
    if (category == null) {

      try {

        this.setCategory(VKCCategorySerializer.retrieveCategory(getCategoryId()));

      } catch (DBException e) {

        VKCLogManager
            .errorLog(VKCCategorySerializer.class, "", e.getMessage(), e);

      }

    }

    return category;

  }

  /**
   * This method sets the Category.
   * 
   */
  public void setCategory(VKCCategory category) {

    this.category = category;

  }

  /**
   * This method gets the absolute path of the selected category.
   * 
   * @return
   */
  public String getCategoryPath() {

    VKCCategoryAbsPath cap = null;

    Integer categoryId = null;

    categoryId = new Integer(getCategoryId().intValue());

    try {

      // A DBException leaves cap null, so the caller gets the localized error text instead of a
      // path.
      cap = VKCCategorySerializer.getCategoryAbsPath(categoryId);

    } catch (DBException e) {// no return necessary

    }

    if (cap == null) {

      return getResources().getMessage(getLocale(),
          "vkc.profile.error.homecategory");

    }

    return cap.getAbsolutePathString();

  }

  /**
   * This method gets the request parameters for the selected category.
   * 
   * @return
   */
  public HashMap getImportCategoryParams() {

    HashMap params = new HashMap();
    params.put("categoryId", getCategoryId());
    return params;

  }

  /**
   * This method gets the CategoryId.
   * 
   * @return
   */
  public Integer getCategoryId() {

    return this.categoryId;

  }

  /**
   * This method sets the CategoryId.
   */
  public void setCategoryId(Integer id) {

    this.categoryId = id;

  }

  /**
   * This method gets the DocumentIds.
   * 
   * @return
   */
  public HashMap getDocumentIds() {

    return documentIds;

  }

  /**
   * This method sets the DocumentIds.
   * 
   */
  public void setDocumentIds(HashMap documentIds) {

    this.documentIds = documentIds;

  }

  /**
   * This method gets the path from category's id
   * 
   * @param catId
   * @return
   */
  public String getPath(int catId) throws DBException {

    // Walks from catId up through parent ids within the imported categories, prepending one
    // directory per level. Example: category 7 with parent 3, categoryIdsReverse 7->12 and 3->10,
    // and 3 among categoryIds' values but not 3's parent gives archive path + "/10/12". Imported
    // categories must be set.
    String path = "";
    VKCCategory catTemp = null;
    Integer tempId = new Integer(catId);
    Integer categoryIdName = null;

    do {

      Iterator iterCat = this.getImportCategories().iterator();

      while (iterCat.hasNext()) {

        catTemp = (VKCCategory) iterCat.next();

        if (catTemp.getCategoryId().intValue() == tempId.intValue()) {

          categoryIdName = (Integer) this.getCategoryIdsReverse().get(tempId);
          tempId = catTemp.getParentCategoryId();
          path = File.separator + categoryIdName + path;
          break;

        }

      }

    } while (this.getCategoryIds().containsValue(tempId));

    return this.getArchiveDirectoryPath() + path;

  }

  /**
   * This method gets the importDocuments.
   * 
   * @return
   */
  public HashSet getImportDocuments() {

    return importDocuments;

  }

  /**
   * This method sort the SetImport.
   */

  public void sortSet(VKCCategory root, ArrayList list) {

    // Pre-order depth-first: a parent always precedes its subcategories. Root A with subs B (which
    // has C) and D gives A, B, C, D. Every subcategory id must be among the imported categories.
    list.add(root);

    VKCSubCategory sub = null;

    Iterator iter = root.getSubCategories().iterator();

    while (iter.hasNext()) {

      sub = (VKCSubCategory) iter.next();

      this.sortSet(this.getImportedCategory(sub.getSubCategoryId()), list);

    }

    return;

  }

  /**
   * Linear search by int value; returns null when no imported category has the id.
   */
  private VKCCategory getImportedCategory(Integer subCategoryId) {

    VKCCategory cat = null;

    Iterator iter = this.getImportCategories().iterator();

    while (iter.hasNext()) {

      cat = (VKCCategory) iter.next();

      if (cat.getCategoryId().intValue() == subCategoryId.intValue()) {

        return cat;

      }

    }

    return null;

  }

  /**
   * This method sets the importDocuments.
   * 
   */
  public void setImportDocuments(HashSet importDocuments) {

    this.importDocuments = importDocuments;

  }

  /**
   * This method gets the conversionResponse.
   * 
   * @return
   */
  public String getConversionResponse() {

    return conversionResponse;

  }

  /**
   * This method sets the conversionResponse.
   * 
   */
  public void setConversionResponse(String conversionResponse) {

    this.conversionResponse = conversionResponse;

  }

  /**
   * This method gets the self name gen.
   * 
   * @return
   */
  public boolean isSelfNameGen() {

    return selfNameGen;

  }

  /**
   * This method sets the self name gen.
   * 
   * @param selfNameGen
   */
  public void setSelfNameGen(boolean selfNameGen) {

    this.selfNameGen = selfNameGen;

  }

  /**
   * This method gets the GroupConflictNames.
   * 
   * @return
   */
  public List getGroupConflictNames() {

    return groupConflictNames;

  }

  /**
   * This method sets the GroupConflictNames.
   * 
   */
  public void setGroupConflictNames(List groupNames) {

    this.groupConflictNames = groupNames;

  }

  /**
   * This method gets the userConflictNames.
   * 
   * @return
   */
  public List getUserConflictNames() {

    return userConflictNames;

  }

  /**
   * This method sets the UserConflictNames.
   * 
   */
  public void setUserConflictNames(List userNames) {

    this.userConflictNames = userNames;

  }

  /**
   * This method load the zip file
   * 
   * @return
   */
  public ActionErrors unzip() {

    // Copies the upload to a temporary file of its own and opens it as a zip. Only
    // "Objects.xml" and "ArchiveFile.7z" are used; other entries are ignored. Both temporary
    // files are deleted in finally.
    ActionErrors errors = new ActionErrors();
    ZipFile importFile = null;
    File importInput = null;
    File documents = null;
    FileOutputStream fos = null;
    InputStream importInputStream = null;
    OutputStream importOutput = null;
    InputStream bis = null;

    File targetDirectory = this.getArchiveDirectory();

    try {

      // Open the file
      importInputStream = getImportFile().getInputStream();
      importInput = File.createTempFile("Import", null);
      importOutput = new FileOutputStream(importInput);

      if (!targetDirectory.exists()) {

        targetDirectory.mkdirs();
        targetDirectory.mkdir();

      }

      // Copy
      byte[] buffer = new byte[65535];
      int nbytes;

      while ((nbytes = importInputStream.read(buffer)) != -1) {

        importOutput.write(buffer, 0, nbytes);

      }

      // Close the streams
      importOutput.close();
      importInputStream.close();

      // Open the file
      importFile = new ZipFile(importInput);

      // Read the entries and copy the users, groups and categories to the
      // System
      for (Enumeration e = importFile.entries(); e.hasMoreElements();) {

        ZipEntry entry = (ZipEntry) e.nextElement();

        if (entry.getName().equals("Objects.xml")) {

          // Objects.xml is also kept in the archive directory; its canonical path goes to
          // pathForObjects.
          File objects = new File(targetDirectory, entry.getName());

          fos = new FileOutputStream(objects);
          bis = new BufferedInputStream(importFile
              .getInputStream(entry));
          int bytesIn = 0;
          byte[] readBuffer = new byte[4000];

          while ((bytesIn = bis.read(readBuffer)) != -1) {

            fos.write(readBuffer, 0, bytesIn);

          }

          fos.close();
          bis.close();

          // Copy the temporal path from the Objects
          this.setPathForObjects(objects.getCanonicalPath());

          // The zip entry is opened again because the copy above consumed the first stream.
          bis = new BufferedInputStream(importFile.getInputStream(entry));

          XStream xstream = new XStream();
          // XStream's default security is enabled and only types under the vkc package are allowed
          // for this deserialization.
          XStream.setupDefaultSecurity(xstream);
          xstream.allowTypesByWildcard(new String[] { "vkc.**" });
          VKCMigrationObjects importObjects = (VKCMigrationObjects) xstream
              .fromXML(bis);

          this.setImportCategories(importObjects.getMigrationCategories());

          this.setImportDocuments(importObjects.getMigrationDocuments());

          this.setImportGroups(importObjects.getMigrationGroups());

          this.setImportUser(importObjects.getMigrationUsers());

          this.setImportQueries(importObjects.getMigrationCategoryQueries());

          this.setImportUserQueries(importObjects.getMigrationUserQueries());

          bis.close();

        } else if (entry.getName().equals("ArchiveFile.7z")) {

          // The 7z entry is written to a temporary file, then extracted into the archive
          // directory.
          documents = File.createTempFile("ArchiveFile", ".7z");
          fos = new FileOutputStream(documents);

          // Write the Archive-File
          byte readBuffer[] = new byte[2156];
          int bytesIn = 0;

          bis = importFile.getInputStream(entry);

          while ((bytesIn = bis.read(readBuffer)) != -1) {

            fos.write(readBuffer, 0, bytesIn);

          }

          bis.close();
          fos.flush();
          fos.close();

          // Uncompressing the Archive-File
          ZipUtils.sevenUnZip(documents, targetDirectory);

        }

      }

      importFile.close();

    } catch (FileNotFoundException e1) {

      VKCLogManager.errorLog(VKCCategorySerializer.class, "", e1.getMessage(),
          e1);
      errors.add("file", new ActionError("error.document.file.false"));

    } catch (IOException e1) {

      VKCLogManager.errorLog(VKCCategorySerializer.class, "", e1.getMessage(),
          e1);
      // An entry that cannot be read or extracted leaves the import incomplete, which the check
      // below reports.
      this.setImportCategories(null);

    } finally {

      FileUtils.closeInputStream(importInputStream);
      FileUtils.closeOutputStream(importOutput);
      FileUtils.closeInputStream(bis);
      FileUtils.closeOutputStream(fos);
      if (importFile != null) {

        try {
          importFile.close();
        } catch (IOException e) {
        }

      }

      if (importInput != null) {

        importInput.delete();

      }

      if (documents != null) {

        documents.delete();

      }

    }

    // Both entries are required. documents is set only when the 7z entry was seen, and categories
    // only when Objects.xml was parsed. The File object stays non-null after the delete.
    if (documents == null || this.getImportCategories() == null) {

      errors.add("file", new ActionError("error.document.file.false"));

    }

    // Runs even when errors were added, using whatever was parsed.
    this.setNames();

    return errors;

  }

  /**
   * This method set the Names.
   * 
   */
  private void setNames() {

    // Names follow HashSet iteration order. An empty or null set leaves the previous array in
    // place, which starts as an empty array.
    if (this.getImportUser() != null && this.getImportUser().size() > 0) {// Copy the user name

      VKCUser user = null;
      String[] names = new String[this.getImportUser().size()];
      Iterator iterUser = this.getImportUser().iterator();
      int i = 0;

      while (iterUser.hasNext()) {

        user = (VKCUser) iterUser.next();
        names[i] = user.getUser();
        i++;

      }

      this.setImportUserName(names);

    }

    if (this.getImportGroups() != null && this.getImportGroups().size() > 0) {

      VKCGroup group = null;
      String[] namesGroup = new String[this.getImportGroups().size()];
      Iterator iterGroup = this.getImportGroups().iterator();
      int i = 0;

      while (iterGroup.hasNext()) {

        group = (VKCGroup) iterGroup.next();
        namesGroup[i] = group.getName();
        i++;

      }

      this.setImportGroupName(namesGroup);

    }

  }

  /**
   * This method gets the steps.
   * 
   * @return
   */
  public int getStep() {

    return step;

  }

  /**
   * This method sets the steps.
   * 
   */
  public void setStep(int step) {

    this.step = step;

  }

  /**
   * This method gets the pathForObjects.
   * 
   * @return
   */
  public String getPathForObjects() {

    return pathForObjects;

  }

  /**
   * This method sets the pathForObjects.
   * 
   */
  public void setPathForObjects(String pfadForObjects) {

    this.pathForObjects = pfadForObjects;

  }

  /**
   * This method prepares the Import Into the List userConflictNames.
   * 
   * @return
   */
  public LabelValueBean getUserName(int index) {

    // Prepare the List
    if (userConflictNames == null) {

      // Indexed accessor that lets request parameters address any position. The list grows with
      // empty beans, so index 3 on an empty list adds four beans.
      setUserConflictNames(new ArrayList());

    }

    // Check the size
    if (index >= userConflictNames.size()) {

      for (int i = userConflictNames.size(); i <= index; i++) {

        userConflictNames.add(new LabelValueBean("", ""));

      }

    }

    // Return the name
    return (LabelValueBean) userConflictNames.get(index);

  }

  /**
   * This method prepares the Import Into the List groupConflictNames.
   * 
   * @return
   */
  public LabelValueBean getGroupName(int index) {

    // Prepare the List
    if (groupConflictNames == null) {

      // Same growth rule as getUserName, for group conflict names.
      setGroupConflictNames(new ArrayList());

    }

    // Check the size
    if (index >= groupConflictNames.size()) {

      for (int i = groupConflictNames.size(); i <= index; i++) {

        groupConflictNames.add(new LabelValueBean("", ""));

      }

    }

    // Return the name
    return (LabelValueBean) groupConflictNames.get(index);

  }

  /**
   * This method gets the new name for the user.
   * 
   * @return
   */
  public String getNewUserName(String name) {

    // A name the user chose in the conflict step wins. Otherwise "_mig" is appended until the name
    // is neither an existing user nor an imported one: "anna" -> "anna_mig" -> "anna_mig_mig".
    if (conflictUserNames.containsKey(name)) {

      return (String) conflictUserNames.get(name);

    } else {// define the new name

      try {

        // Append "_mig" until the name is neither in use nor imported
        name += "_mig";

        while (VKCUserSerializer.isUserExistent(name)
            || this.containsImportName(this.getImportUserName(), name)) {

          name += "_mig";

        }

        return name;

      } catch (DBException e) {

        VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(),
            e);

      }

      // On a DBException the name is returned with the suffixes appended so far, without the
      // existence check completed.
      return name;

    }

  }

  /**
   * This method gets the new name for the group.
   * 
   * @return
   */
  public String getNewGroupName(String name) {

    if (conflictGroupNames.containsKey(name)) {

      return (String) conflictGroupNames.get(name);

    } else {// define the new Name

      try {

        // Check out, whether the defined name doesn't exist
        name += "_mig";

        // Same "_mig" rule as for users, checked against existing and imported group names.
        while (VKCGroupSerializer.isGroupExistent(name)
            || this.containsImportName(this.getImportGroupName(), name)) {

          name += "_mig";

        }

        return name;

      } catch (DBException e) {

        VKCLogManager.errorLog(VKCCategorySerializer.class, "", e.getMessage(),
            e);

      }

      return name;

    }

  }

  /**
   * This method gets the conflictUserNames.
   * 
   * @return
   */
  public HashMap getConflictUserNames() {

    return conflictUserNames;

  }

  /**
   * This method gets the conflictGroupNames.
   * 
   * @return
   */
  public HashMap getConflictGroupNames() {

    return conflictGroupNames;

  }

  /**
   * This method gets the imported group with the given id
   * 
   * @return
   */
  public VKCGroup getGroup(Integer id) {

    // Compares ids with equals and returns null when none matches. Imported groups must be set.
    Iterator iter = this.getImportGroups().iterator();
    VKCGroup group = null;

    while (iter.hasNext()) {

      group = (VKCGroup) iter.next();

      if (group.getGroupId().equals(id)) {

        return group;

      }

    }
    return null;

  }

  /**
   * This method gets the userInfos.
   * 
   * @return
   */
  public List getUserInfos() {

    return userInfos;

  }

  /**
   * This method sets the userInfos.
   * 
   */
  public void setUserInfos(List userInfos) {

    this.userInfos = userInfos;

  }

  /**
   * This method gets the groupInfos.
   * 
   * @return
   */
  public List getGroupInfos() {

    return groupInfos;

  }

  /**
   * This method sets the groupInfos.
   * 
   */
  public void setGroupInfos(List groupInfos) {

    this.groupInfos = groupInfos;

  }

  /**
   * This method gets the importGroupName.
   * 
   * @return
   */
  public String[] getImportGroupName() {

    return importGroupName;

  }

  /**
   * This method sets the importGroupName.
   * 
   */
  public void setImportGroupName(String[] importGroupName) {

    this.importGroupName = importGroupName;

  }

  /**
   * This method gets the importUserName.
   * 
   * @return
   */
  public String[] getImportUserName() {

    return importUserName;

  }

  /**
   * This method sets the importUserName.
   * 
   */
  public void setImportUserName(String[] importUserName) {

    this.importUserName = importUserName;

  }

  /**
   * This method check the Name in the importName
   * 
   * @return
   */
  public boolean containsImportName(String[] importNames, String name) {

    // importNames must not be null. Null entries are skipped, and a null name never matches.
    if (importNames.length == 0) {

      return false;

    }

    for (int i = 0; i < importNames.length; i++) {

      if (importNames[i] != null && importNames[i].equals(name)) {

        return true;

      }

    }

    return false;

  }

  /**
   * This method add the Name in the importName
   */
  public void addImportName(String[] importNames, String name) {

    List addedImportNames = new ArrayList(Arrays.asList(importNames));
    addedImportNames.add(name);
    String[] added = (String[]) addedImportNames
        .toArray(new String[addedImportNames.size()]);
    // The array passed in is the user or the group name list; that list gets the name.
    if (importNames == importUserName) {
      importUserName = added;
    } else if (importNames == importGroupName) {
      importGroupName = added;
    }

  }

  /**
   * This method sets the importQueries.
   * 
   */
  public void setImportQueries(HashMap<Integer, VKCSearchQuery> migrationQueries) {

    this.importQueries = migrationQueries;

  }

  /**
   * This method gets the importQueries.
   * 
   * @return
   */
  public HashMap<Integer, VKCSearchQuery> getImportQueries() {

    return importQueries;

  }

  /**
   * This method gets the importUserQueries.
   * 
   * @return
   */
  public List<VKCSearchQuery> getImportUserQueries() {

    return importUserQueries;

  }

  /**
   * This method sets the importUserQueries.
   * 
   */
  public void setImportUserQueries(List<VKCSearchQuery> importUserQueries) {

    this.importUserQueries = importUserQueries;

  }

  /**
   * 
   * This method gets the categoryIdsReverse.
   */

  public HashMap getCategoryIdsReverse() {

    return categoryIdsReverse;

  }

  /**
   * 
   * This method sets the categoryIdsReverse.
   */

  public void setCategoryIdsReverse(HashMap categoryIdsReverse) {

    this.categoryIdsReverse = categoryIdsReverse;

  }

}
