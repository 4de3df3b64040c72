package vkc.db.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import vkc.db.serializer.VKCUserRegSearchQuerySerializer;
import vkc.db.serializer.VKCUserRegistrationSerializer;
import vkc.exception.DBException;

/**
 * A user of the application.
 */
public class VKCUser implements Serializable {

    private Integer userId;
    private String user;
    private String password;
    private String clearPassword;
    private String firstname;
    private String lastname;
    private String email;
    private VKCLanguage language;
    private VKCTemplate template;
    private Timestamp validFrom;
    private Timestamp validUntil;
    private boolean accountValid = true;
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

    /**
     * @return first name and last name, e.g. "Ada Admin".
     */
    public String getFullName() {
        return (firstname == null ? "" : firstname + " ") + (lastname == null ? "" : lastname);
    }

    // messenger: registrations, keywords and notification settings

    private boolean guestUser;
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
        registeredCategories = VKCUserRegistrationSerializer.retrieveRegisteredCategories(userId);
    }

    public void retrieveRegisteredDocuments() throws DBException {
        registeredDocuments = VKCUserRegistrationSerializer.retrieveRegisteredDocuments(userId);
    }

    public void retrieveRegisteredQueries() throws DBException {
        registeredQueries = VKCUserRegSearchQuerySerializer.retrieveSearchQueries(userId);
    }

    public void saveRegisteredCategories() throws DBException {
        VKCUserRegistrationSerializer.saveRegisteredCategories(userId, registeredCategories.values());
    }

    public void saveRegisteredDocuments() throws DBException {
        VKCUserRegistrationSerializer.saveRegisteredDocuments(userId, registeredDocuments.values());
    }

    /**
     * Stores the queries anew; they get new ids, so retrieveRegisteredQueries reads them back.
     */
    public void saveRegisteredQueries() throws DBException {
        VKCUserRegSearchQuerySerializer.saveSearchQueries(registeredQueries.values(), userId);
    }

    // profile members the user administration keeps as well

    private boolean showEmail;
    private boolean allowManageSystemViewType;
    private Integer systemViewTypeId;
    private Integer lastChangerId;
    private Timestamp lastChanged;

    /**
     * @return whether other users may see the mail address, e.g. in notification mails
     */
    public boolean getShowEmail() {
        return showEmail;
    }

    public boolean isAllowManageSystemViewType() {
        return allowManageSystemViewType;
    }

    /**
     * @return the PageId of the view the user is kept to, null for none
     */
    public Integer getSystemViewTypeId() {
        return systemViewTypeId;
    }

    public void setLastChangerId(Integer lastChangerId) {
        this.lastChangerId = lastChangerId;
    }

    public void setLastChanged(Timestamp lastChanged) {
        this.lastChanged = lastChanged;
    }

    /**
     * @return "Lastname, Firstname", the last name alone without a first name
     */
    public String getLastnameLabel() {
        return (lastname == null ? "" : lastname) + (firstname == null ? "" : ", " + firstname);
    }
}
