/*
 * Mutable user bean with login data, profile, rights flags, group memberships, custom attributes
 * and messenger registrations. Most methods only store or return fields. The logic sits in
 * isUserValid, the name formatting, the group helpers and the retrieve and save methods, which
 * load or store the registration maps for userId through the serializer classes. A retrieve call
 * replaces the whole map, so unsaved local changes are lost; both kinds of call use userId, so it
 * must be set first.
 */
package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import vkc.db.serializer.VKCUserRegSearchQuerySerializer;
import vkc.db.serializer.VKCUserRegistrationSerializer;
import vkc.exception.DBException;

/**
 * A user of the application.
 */
public class VKCUser implements Serializable {

    private Integer userId;
    /**
     * The login name; userId is the numeric key the serializers are called with.
     */
    private String user;
    private String password;
    /**
     * Kept in a field apart from password; nothing in this class derives one from the other.
     */
    private String clearPassword;
    private String firstname;
    private String lastname;
    private String email;
    /**
     * The language object and languageId further down are separate fields; setting one does not
     * update the other.
     */
    private VKCLanguage language;
    private VKCTemplate template;
    private Timestamp validFrom;
    private Timestamp validUntil;
    /**
     * A new user starts enabled, unlike VKCGroup, whose primitive accountValid defaults to false.
     */
    private boolean accountValid = true;
    /**
     * Starts at zero but stays an Integer, so setPwdMismatchCount(null) can make it null again.
     */
    private Integer pwdMismatchCount = new Integer(0);
    private boolean adminPrivileges;
    private boolean enableHtmlNotification;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClearPassword() {
        return clearPassword;
    }

    public void setClearPassword(String clearPassword) {
        this.clearPassword = clearPassword;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public VKCLanguage getLanguage() {
        return language;
    }

    public void setLanguage(VKCLanguage language) {
        this.language = language;
    }

    public VKCTemplate getTemplate() {
        return template;
    }

    public void setTemplate(VKCTemplate template) {
        this.template = template;
    }

    public Timestamp getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Timestamp validFrom) {
        this.validFrom = validFrom;
    }

    public Timestamp getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Timestamp validUntil) {
        this.validUntil = validUntil;
    }

    public boolean getAccountValid() {
        return accountValid;
    }

    public void setAccountValid(boolean accountValid) {
        this.accountValid = accountValid;
    }

    /**
     * @return true while the account is enabled and its validity has not ended.
     */
    public boolean isUserValid() {
        // Only the end of the validity is checked: a user whose validFrom lies in the future still
        // counts as valid. The time is read anew at each call. Trace: accountValid true and
        // validUntil null gives true; validUntil one second ago gives false; after is strict, so a
        // validUntil equal to the current millisecond also gives false.
        return accountValid && (validUntil == null || validUntil.after(new Date()));
    }

    public Integer getPwdMismatchCount() {
        return pwdMismatchCount;
    }

    public void setPwdMismatchCount(Integer pwdMismatchCount) {
        this.pwdMismatchCount = pwdMismatchCount;
    }

    public boolean hasAdminPrivileges() {
        return adminPrivileges;
    }

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
    }

    public boolean isEnableHtmlNotification() {
        return enableHtmlNotification;
    }

    public void setEnableHtmlNotification(boolean enableHtmlNotification) {
        this.enableHtmlNotification = enableHtmlNotification;
    }

    // the profile, rights and memberships edited in the administration
    private String title;
    private String company;
    private String department;
    private String street;
    private String zip;
    private String city;
    private String fax;
    private String phone;
    private String mobile;
    private String contactURL;
    private String homepageURL;
    private boolean showEmail;
    /**
     * An int, not a boolean, defaulting to 0; its values get no meaning in this class.
     */
    private int showTree;
    /**
     * Like the other primitive rights flags below, this defaults to false until set.
     */
    private boolean allowManageSystemViewType;
    private Integer systemViewTypeId;
    private Integer homeCategoryId;
    private boolean manageOwnGroups;
    private boolean manageOwnProxies;
    private boolean manageOwnUsers;
    private boolean manageOwnUsersSystemViews;
    private boolean manageVirtualDocumentQueries;
    private boolean dedicatedUsersAdmin;
    private boolean externalUser;
    /**
     * sessionTimeout and quota are Integers that stay null until set.
     */
    private Integer sessionTimeout;
    private Integer quota;
    private Integer languageId;
    /**
     * Null until setDynaAttributes or the first addDynaAttribute call creates the list.
     */
    private List dynaAttributes;
    /**
     * Holds VKCGroup objects (isMemberOf and removeGroup cast to that type); null means no groups
     * have been set or added.
     */
    private List groups;
    private Integer creatorId;
    private Integer lastChangerId;
    private Timestamp lastChanged;
    /**
     * The flag and passwordChangedTs are independent fields; setting one does not set the other.
     */
    private boolean passwordChanged;
    private Timestamp passwordChangedTs;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContactURL() {
        return contactURL;
    }

    public void setContactURL(String contactURL) {
        this.contactURL = contactURL;
    }

    public String getHomepageURL() {
        return homepageURL;
    }

    public void setHomepageURL(String homepageURL) {
        this.homepageURL = homepageURL;
    }

    public boolean isShowEmail() {
        return showEmail;
    }

    public void setShowEmail(boolean showEmail) {
        this.showEmail = showEmail;
    }

    public int getShowTree() {
        return showTree;
    }

    public void setShowTree(int showTree) {
        this.showTree = showTree;
    }

    public boolean isAllowManageSystemViewType() {
        return allowManageSystemViewType;
    }

    public void setAllowManageSystemViewType(boolean allowManageSystemViewType) {
        this.allowManageSystemViewType = allowManageSystemViewType;
    }

    public Integer getSystemViewTypeId() {
        return systemViewTypeId;
    }

    public void setSystemViewTypeId(Integer systemViewTypeId) {
        this.systemViewTypeId = systemViewTypeId;
    }

    public Integer getHomeCategoryId() {
        return homeCategoryId;
    }

    public void setHomeCategoryId(Integer homeCategoryId) {
        this.homeCategoryId = homeCategoryId;
    }

    public boolean getManageOwnGroups() {
        return manageOwnGroups;
    }

    public void setManageOwnGroups(boolean manageOwnGroups) {
        this.manageOwnGroups = manageOwnGroups;
    }

    public boolean getManageOwnProxies() {
        return manageOwnProxies;
    }

    public void setManageOwnProxies(boolean manageOwnProxies) {
        this.manageOwnProxies = manageOwnProxies;
    }

    public boolean getManageOwnUsers() {
        return manageOwnUsers;
    }

    public void setManageOwnUsers(boolean manageOwnUsers) {
        this.manageOwnUsers = manageOwnUsers;
    }

    public boolean isManageOwnUsersSystemViews() {
        return manageOwnUsersSystemViews;
    }

    public void setManageOwnUsersSystemViews(boolean manageOwnUsersSystemViews) {
        this.manageOwnUsersSystemViews = manageOwnUsersSystemViews;
    }

    public boolean isManageVirtualDocumentQueries() {
        return manageVirtualDocumentQueries;
    }

    public void setManageVirtualDocumentQueries(boolean manageVirtualDocumentQueries) {
        this.manageVirtualDocumentQueries = manageVirtualDocumentQueries;
    }

    public boolean isDedicatedUsersAdmin() {
        return dedicatedUsersAdmin;
    }

    public void setDedicatedUsersAdmin(boolean dedicatedUsersAdmin) {
        this.dedicatedUsersAdmin = dedicatedUsersAdmin;
    }

    public boolean isExternalUser() {
        return externalUser;
    }

    public void setExternalUser(boolean externalUser) {
        this.externalUser = externalUser;
    }

    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Integer getQuota() {
        return quota;
    }

    public void setQuota(Integer quota) {
        this.quota = quota;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Integer languageId) {
        this.languageId = languageId;
    }

    public List getDynaAttributes() {
        return dynaAttributes;
    }

    public void setDynaAttributes(List dynaAttributes) {
        this.dynaAttributes = dynaAttributes;
    }

    public List getGroups() {
        return groups;
    }

    /**
     * @param groups a list is kept as it is, another collection (e.g. a set) copied; null for groups not loaded
     */
    public void setGroups(Collection groups) {
        // Trace: a HashSet of two groups becomes a new ArrayList of them in the set's iteration
        // order; an ArrayList passed in is stored itself, so the caller's later changes to it show
        // here.
        this.groups = groups == null || groups instanceof List ? (List) groups : new ArrayList(groups);
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public Integer getLastChangerId() {
        return lastChangerId;
    }

    public void setLastChangerId(Integer lastChangerId) {
        this.lastChangerId = lastChangerId;
    }

    public Timestamp getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Timestamp lastChanged) {
        this.lastChanged = lastChanged;
    }

    public boolean isPasswordChanged() {
        return passwordChanged;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    public Timestamp getPasswordChangedTs() {
        return passwordChangedTs;
    }

    public void setPasswordChangedTs(Timestamp passwordChangedTs) {
        this.passwordChangedTs = passwordChangedTs;
    }

    /**
     * @return first and last name, as the user's documents name their publisher.
     */
    public String getFullName() {
        // Null parts count as empty and the trim removes the space left over. Trace: firstname "A"
        // and lastname "B" give "A B"; lastname null gives "A"; both null give "".
        return ((firstname == null ? "" : firstname) + " " + (lastname == null ? "" : lastname)).trim();
    }

    /**
     * @return "last name, first name", or the one of them that is given.
     */
    public String getLastnameLabel() {
        // Unlike getFullName this neither trims nor maps null to "": an empty firstname returns
        // lastname even when that is null. Trace: "A" and "B" give "B, A"; firstname "" and
        // lastname "B" give "B".
        if (firstname == null || firstname.length() == 0) return lastname;
        if (lastname == null || lastname.length() == 0) return firstname;
        return lastname + ", " + firstname;
    }

    public boolean isMemberOf(Integer groupId) {
        for (int i = 0; groups != null && i < groups.size(); i++) {
            // Matches by group id, not by object, so a different VKCGroup with the same id counts;
            // a null groupId argument never matches. Every group in the list must have a non-null
            // id, or the equals call throws.
            if (((VKCGroup) groups.get(i)).getGroupId().equals(groupId)) return true;
        }
        return false;
    }

    public void addGroup(VKCGroup group) {
        // Creates the list lazily; when groups came from a List given to setGroups, this adds to
        // that caller's list. Duplicates are not checked, so adding a group twice gives two
        // entries.
        if (groups == null) groups = new ArrayList();
        groups.add(group);
    }

    public void removeGroup(VKCGroup group) {
        for (int i = 0; groups != null && i < groups.size(); i++) {
            // The i-- after remove makes the loop look again at index i, where the next element
            // has moved, so every entry with that id is removed, duplicates included.
            if (((VKCGroup) groups.get(i)).getGroupId().equals(group.getGroupId())) groups.remove(i--);
        }
    }

    // messenger: registrations, keywords and notification settings

    private boolean guestUser;
    /**
     * Notifications start enabled for a new user.
     */
    private boolean messagingEnabled = true;
    /** minutes between two notification mails, 0 for at once */
    private Integer messagingTimePeriod = new Integer(0);
    /** VKCKeywords */
    private Set keywords = new LinkedHashSet();
    /** RegisteredCategory by category id */
    private HashMap registeredCategories = new HashMap();
    /** RegisteredDocument by document id */
    private HashMap registeredDocuments = new HashMap();
    /** VKCSearchQuery by query id */
    private HashMap registeredQueries = new HashMap();

    /**
     * @return true for the shared guest account, which may not change its profile
     */
    public boolean isGuestUser() {
        return guestUser;
    }

    public void setGuestUser(boolean guestUser) {
        this.guestUser = guestUser;
    }

    /**
     * Read with a get prefix, while most boolean flags above use is.
     */
    public boolean getMessagingEnabled() {
        return messagingEnabled;
    }

    public void setMessagingEnabled(boolean messagingEnabled) {
        this.messagingEnabled = messagingEnabled;
    }

    public Integer getMessagingTimePeriod() {
        return messagingTimePeriod;
    }

    public void setMessagingTimePeriod(Integer messagingTimePeriod) {
        this.messagingTimePeriod = messagingTimePeriod;
    }

    public Set getKeywords() {
        return keywords;
    }

    public void setKeywords(Set keywords) {
        this.keywords = keywords;
    }

    public HashMap getRegisteredCategories() {
        return registeredCategories;
    }

    public void setRegisteredCategories(HashMap registeredCategories) {
        this.registeredCategories = registeredCategories;
    }

    public HashMap getRegisteredDocuments() {
        return registeredDocuments;
    }

    public void setRegisteredDocuments(HashMap registeredDocuments) {
        this.registeredDocuments = registeredDocuments;
    }

    public HashMap getRegisteredQueries() {
        return registeredQueries;
    }

    public void setRegisteredQueries(HashMap registeredQueries) {
        this.registeredQueries = registeredQueries;
    }

    public void retrieveRegisteredCategories() throws DBException {
        // Replaces the map with the serializer's result, so local changes that were not saved are
        // gone; the same holds for the two retrieve methods below.
        registeredCategories = VKCUserRegistrationSerializer.retrieveRegisteredCategories(userId);
    }

    public void retrieveRegisteredDocuments() throws DBException {
        registeredDocuments = VKCUserRegistrationSerializer.retrieveRegisteredDocuments(userId);
    }

    public void retrieveRegisteredQueries() throws DBException {
        registeredQueries = VKCUserRegSearchQuerySerializer.retrieveSearchQueries(userId);
    }

    public void saveRegisteredCategories() throws DBException {
        // Passes the map's values, so the category-id keys themselves are not passed; the same
        // holds for saveRegisteredDocuments.
        VKCUserRegistrationSerializer.saveRegisteredCategories(userId, registeredCategories.values());
    }

    public void saveRegisteredDocuments() throws DBException {
        VKCUserRegistrationSerializer.saveRegisteredDocuments(userId, registeredDocuments.values());
    }

    /**
     * Stores the queries anew; they get new ids, so retrieveRegisteredQueries reads them back.
     */
    public void saveRegisteredQueries() throws DBException {
        // The argument order differs from the two save methods above: the collection comes first,
        // then userId.
        VKCUserRegSearchQuerySerializer.saveSearchQueries(registeredQueries.values(), userId);
    }

    /**
     * @return whether other users may see the mail address, e.g. in notification mails
     */
    public boolean getShowEmail() {
        // Returns the same field as isShowEmail; both names read the one value.
        return showEmail;
    }

    /**
     * Null until setCreated; no other method sets it.
     */
    private Timestamp created;
    /** the licences the user has accepted */
    private List license = new ArrayList();

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    /**
     * Starts empty and has no setter, so callers change it through the returned list itself.
     */
    public List getLicense() {
        return license;
    }

    public void addDynaAttribute(VKCDynUserAttribute attribute) {
        // Created lazily here as in addGroup; a list set through setDynaAttributes is appended to
        // in place.
        if (dynaAttributes == null) {
            dynaAttributes = new ArrayList();
        }
        dynaAttributes.add(attribute);
    }
}
