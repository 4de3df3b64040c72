/*
 * Backs the user edit page across requests. synchronizeForm loads the edited user's profile,
 * flags, groups, dynamic attributes and proxies into the fields; the page then edits the working
 * lists addGroupIds and addProxyUserIds, and the getters derive from them what to show and what to
 * save. Each proxy's description and dates are kept as dyna values keyed by its user id, while the
 * proxyDescription, proxyValidFrom and proxyValidUntil fields show only the current proxy;
 * getProxyUsers writes those fields back under the current proxy's keys before reading all keys.
 * The edited user is cached and reloaded only when userId changes or synchronizeForm clears the
 * cache.
 */
package vkc.administration.form;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCDynUserAttribute;
import vkc.db.entities.VKCGroup;
import vkc.db.entities.VKCProxyUser;
import vkc.db.entities.VKCUser;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.db.serializer.VKCLanguageSerializer;
import vkc.db.serializer.VKCProxyUserSerializer;
import vkc.db.serializer.VKCSysParameterSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.DateUtils;
import vkc.util.StringUtils;
import vkc.view.bean.UserDynAttr;
import vkc.view.bean.UserInfo;
import vkc.view.form.DynaForm;

/**
 * The form of the user edit page. It lives in the session: the groups (addGroupIds), proxies
 * (addProxyUserIds, their details as dyna values "proxyDescription_id", "proxyValidFrom_id",
 * "proxyValidUntil_id") and attributes being edited are kept between the requests until saved.
 */
public final class EditUserForm extends DynaForm {

    /**
     * Cache of the last loaded user; getEditUser checks its id against userId before reusing it.
     */
    private VKCUser editUser;
    private boolean languageChanged;
    /**
     * Both working lists start empty so Arrays.asList in synchronizeForm, groups and
     * proxyUserInfos has a list before the first load.
     */
    private Integer[] addGroupIds = new Integer[0];
    private Integer[] addProxyUserIds = new Integer[0];
    private List dynaAttributes = new ArrayList();
    private String username;
    private String title;
    private String firstname;
    private String lastname;
    private String email;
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
    private String validFrom;
    private String validUntil;
    private boolean accountValid;
    private boolean showEmail;
    private boolean allowManageSystemViewType;
    private boolean enableHtmlNotification;
    private boolean adminPrivileges;
    private boolean manageOwnGroups;
    private boolean manageOwnProxies;
    private boolean manageOwnUsers;
    private boolean manageOwnUsersSystemViews;
    private boolean manageVirtualDocumentQueries;
    private int showTree;
    private Integer selectedSystemViewTypeId;
    private int selectedCategoryId;
    private Integer selectedSessionTimeout;
    private String selectedQuota;
    private Integer selectedLanguageId;
    private Integer[] selectedAddGroupIds;
    private Integer[] selectedRemoveGroupIds;
    private Integer[] selectedAddProxyUserIds;
    private Integer[] selectedRemoveProxyUserIds;
    /**
     * The proxy whose details fill the three proxy fields; null when there are no proxies, and set
     * to null by load so synchronizeForm picks the first one.
     */
    private Integer currentProxyUserId;
    private String proxyDescription;
    private String proxyValidFrom;
    private String proxyValidUntil;
    private int selectedIndex;
    private Integer userId;
    private String redirectPath;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        userId = null;
        redirectPath = null;
        // Unticked check boxes are not submitted, so every flag is cleared before the request is
        // applied; otherwise a flag once true could not be turned off from the page. Profile
        // texts, working lists and proxy fields are not reset.
        accountValid = showEmail = allowManageSystemViewType = enableHtmlNotification = false;
        adminPrivileges = manageOwnGroups = manageOwnProxies = manageOwnUsers = false;
        manageOwnUsersSystemViews = manageVirtualDocumentQueries = false;
        selectedAddGroupIds = selectedRemoveGroupIds = new Integer[0];
        selectedAddProxyUserIds = selectedRemoveProxyUserIds = new Integer[0];
        selectedIndex = -1;
    }

    /**
     * Checks the profile before it is saved: a user name no other user has, dates as
     * DateUtils.DATE_FORMAT.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        // Other submits, such as moving groups or proxies between lists, skip validation.
        if (request.getParameter("action.save.profile") == null) return errors;
        try {
            if (StringUtils.isEmpty(username)) {
                errors.add("username", new ActionError("vkc.administration.error.username"));
            } else if (!username.equals(getEditUser().getUser()) && VKCUserSerializer.isUserExistent(username)) {
                errors.add("username", new ActionError("vkc.administration.error.username.exists"));
            }
        } catch (DBException e) {
            // A database failure is only logged: the name check adds no error and the dates are
            // still checked.
            VKCLogManager.errorLog(this, "", e.getMessage(), e);
        }
        // Only the proxy dates in the fields are checked, i.e. those of the current proxy; the
        // details of other proxies held as dyna values are not validated here. Each bad non-empty
        // date adds its own error.
        String[] dates = { validFrom, validUntil, proxyValidFrom, proxyValidUntil };
        for (int i = 0; i < dates.length; i++) {
            if (!StringUtils.isEmpty(dates[i]) && DateUtils.parseDate(dates[i]) == null) {
                errors.add("date", new ActionError("vkc.administration.error.date", dates[i]));
            }
        }
        return errors;
    }

    /**
     * @return the user edited: the one of userId, the session user when no id is given.
     */
    public VKCUser getEditUser() throws DBException {
        // E.g. opening the page without a userId edits the user that getUser returns, and userId
        // takes that user's id for the rest of the request.
        if (userId == null && getUser() != null) {
            userId = getUser().getUserId();
        }
        // A missing cache or one for another id is fetched again; otherwise the cached user is
        // returned, even if the database changed since.
        if (editUser == null || !editUser.getUserId().equals(userId)) {
            editUser = VKCUserSerializer.retrieveUser(userId);
        }
        return editUser;
    }

    /**
     * Fills the form from the database when the page is opened (GET) or the profile was saved;
     * otherwise keeps what the user typed. Then the proxy details show the current proxy.
     */
    public void synchronizeForm(HttpServletRequest request) {
        try {
            if ("GET".equals(request.getMethod()) || request.getParameter("action.save.profile") != null) {
                // Clearing the cache makes load show the stored state, e.g. right after a save.
                editUser = null;
                if (getEditUser() != null) load(editUser);
            }
        } catch (DBException e) {
            VKCLogManager.errorLog(this, "", e.getMessage(), e);
        }
        // If the current proxy is no longer in the list (removed, or cleared by load), the first
        // proxy becomes current and its details fill the three fields; with no proxies current is
        // null and the lookups use keys ending in "null".
        List ids = Arrays.asList(addProxyUserIds);
        if (!ids.contains(currentProxyUserId)) {
            currentProxyUserId = ids.isEmpty() ? null : (Integer) ids.get(0);
            proxyDescription = (String) getDynaValue("proxyDescription_" + currentProxyUserId);
            proxyValidFrom = (String) getDynaValue("proxyValidFrom_" + currentProxyUserId);
            proxyValidUntil = (String) getDynaValue("proxyValidUntil_" + currentProxyUserId);
        }
        // The current proxy is preselected for removal; with none the selection is empty.
        selectedRemoveProxyUserIds = currentProxyUserId == null ? new Integer[0] : new Integer[] { currentProxyUserId };
    }

    /**
     * Copies every profile field from the stored user and rebuilds the working lists and proxy
     * dyna values, so unsaved changes are dropped.
     */
    private void load(VKCUser u) throws DBException {
        userId = u.getUserId();
        username = u.getUser();
        title = u.getTitle();
        firstname = u.getFirstname();
        lastname = u.getLastname();
        email = u.getEmail();
        company = u.getCompany();
        department = u.getDepartment();
        street = u.getStreet();
        zip = u.getZip();
        city = u.getCity();
        fax = u.getFax();
        phone = u.getPhone();
        mobile = u.getMobile();
        contactURL = u.getContactURL();
        homepageURL = u.getHomepageURL();
        accountValid = u.getAccountValid();
        validFrom = DateUtils.formatDate(u.getValidFrom());
        validUntil = DateUtils.formatDate(u.getValidUntil());
        showEmail = u.isShowEmail();
        showTree = u.getShowTree();
        allowManageSystemViewType = u.isAllowManageSystemViewType();
        selectedSystemViewTypeId = u.getSystemViewTypeId();
        // A user without a home category gets category 1.
        selectedCategoryId = u.getHomeCategoryId() == null ? 1 : u.getHomeCategoryId().intValue();
        enableHtmlNotification = u.isEnableHtmlNotification();
        adminPrivileges = u.hasAdminPrivileges();
        manageOwnGroups = u.getManageOwnGroups();
        manageOwnProxies = u.getManageOwnProxies();
        manageOwnUsers = u.getManageOwnUsers();
        manageOwnUsersSystemViews = u.isManageOwnUsersSystemViews();
        manageVirtualDocumentQueries = u.isManageVirtualDocumentQueries();
        selectedSessionTimeout = u.getSessionTimeout();
        // A missing quota is kept as the text "null" rather than null, so selectedQuota is never
        // null after a load.
        selectedQuota = u.getQuota() == null ? "null" : u.getQuota().toString();
        selectedLanguageId = u.getLanguageId();
        // Group ids keep the order of u.getGroups().
        addGroupIds = new Integer[u.getGroups().size()];
        for (int i = 0; i < addGroupIds.length; i++) {
            addGroupIds[i] = ((VKCGroup) u.getGroups().get(i)).getGroupId();
        }
        dynaAttributes = new ArrayList();
        for (int i = 0; i < u.getDynaAttributes().size(); i++) {
            VKCDynUserAttribute attr = (VKCDynUserAttribute) u.getDynaAttributes().get(i);
            dynaAttributes.add(new UserDynAttr(attr.getName(), attr.getValue(), attr.getAutorization().intValue()));
        }
        // Each proxy's details go into dyna values keyed by its id, e.g. proxy 12 gets
        // "proxyDescription_12", "proxyValidFrom_12" and "proxyValidUntil_12"; dates are formatted
        // with DateUtils.formatDate.
        List proxies = VKCProxyUserSerializer.retrieveProxyUsers(userId);
        addProxyUserIds = new Integer[proxies.size()];
        for (int i = 0; i < addProxyUserIds.length; i++) {
            VKCProxyUser proxy = (VKCProxyUser) proxies.get(i);
            addProxyUserIds[i] = proxy.getProxyUserId();
            setDynaValue("proxyDescription_" + addProxyUserIds[i], proxy.getDescription());
            setDynaValue("proxyValidFrom_" + addProxyUserIds[i], DateUtils.formatDate(proxy.getValidFrom()));
            setDynaValue("proxyValidUntil_" + addProxyUserIds[i], DateUtils.formatDate(proxy.getValidUntil()));
        }
        // Null makes synchronizeForm choose the first loaded proxy as current.
        currentProxyUserId = null;
    }

    /**
     * @return the groups in addGroupIds (in), or all others (!in).
     */
    private List groups(boolean in) throws DBException {
        List groups = VKCGroupSerializer.retrieveGroups();
        List ids = Arrays.asList(addGroupIds);
        // Walks backwards so a removal does not skip elements; a group stays only when being in
        // addGroupIds matches the in flag.
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (ids.contains(((VKCGroup) groups.get(i)).getGroupId()) != in) groups.remove(i);
        }
        return groups;
    }

    public List getGroups() throws DBException {
        return groups(true);
    }

    public List getAvailableGroups() throws DBException {
        return groups(false);
    }

    /**
     * @return the UserInfos of the proxies (in), or of the other users who may become one.
     */
    private List proxyUserInfos(boolean in) throws DBException {
        List users = VKCUserSerializer.retrieveUserInfos();
        List ids = Arrays.asList(addProxyUserIds);
        for (int i = users.size() - 1; i >= 0; i--) {
            Integer id = ((UserInfo) users.get(i)).getUserId();
            // The edited user is dropped from both lists, so no user is offered as their own
            // proxy; with userId null no one is dropped for this reason.
            if (ids.contains(id) != in || id.equals(userId)) users.remove(i);
        }
        return users;
    }

    public List getProxyUserInfos() throws DBException {
        return proxyUserInfos(true);
    }

    public List getAvailableProxyUsers() throws DBException {
        return proxyUserInfos(false);
    }

    /**
     * @return a VKCProxyUser for each proxy, with the details typed in (those in the fields
     *         belong to the current proxy); validity ends at the end of its last day.
     */
    public List getProxyUsers() {
        // The fields hold what was typed for the current proxy; writing them back first keeps
        // those edits, which the dyna values do not yet hold.
        if (currentProxyUserId != null) {
            setDynaValue("proxyDescription_" + currentProxyUserId, proxyDescription);
            setDynaValue("proxyValidFrom_" + currentProxyUserId, proxyValidFrom);
            setDynaValue("proxyValidUntil_" + currentProxyUserId, proxyValidUntil);
        }
        List proxies = new ArrayList();
        for (int i = 0; i < addProxyUserIds.length; i++) {
            VKCProxyUser proxy = new VKCProxyUser();
            proxy.setProxyUserId(addProxyUserIds[i]);
            proxy.setDescription((String) getDynaValue("proxyDescription_" + addProxyUserIds[i]));
            // A date for which DateUtils.parseDate returns null leaves that bound unset: validFrom
            // becomes null and validUntil is not set at all.
            Date from = DateUtils.parseDate((String) getDynaValue("proxyValidFrom_" + addProxyUserIds[i]));
            Date until = DateUtils.parseDate((String) getDynaValue("proxyValidUntil_" + addProxyUserIds[i]));
            proxy.setValidFrom(from == null ? null : new Timestamp(from.getTime()));
            if (until != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(until);
                // E.g. a last day D parses to midnight at its start; adding one day gives the next
                // midnight, and subtracting 1000 ms gives 23:59:59 on D, so the whole last day
                // counts.
                c.add(Calendar.DATE, 1);
                proxy.setValidUntil(new Timestamp(c.getTimeInMillis() - 1000));
            }
            proxies.add(proxy);
        }
        return proxies;
    }

    public List getLanguageLabels() throws DBException {
        return VKCLanguageSerializer.getLanguages();
    }

    /**
     * @return true while the user's password mismatches reach LOGIN/MaxPwdMismatchCount.
     */
    public boolean isLocked() throws DBException {
        // The user is read again rather than taken from editUser, so the count is the current one.
        VKCUser u = VKCUserSerializer.retrieveUser(userId);
        // A user not found counts as unlocked; e.g. with a limit of 3, a count of 3 or more locks
        // and 2 does not.
        return u != null && u.getPwdMismatchCount().intValue() >= VKCSysParameterSerializer.retrieveIntValue("LOGIN", "MaxPwdMismatchCount", 3);
    }

    public void setLanguageChanged(boolean languageChanged) {
        this.languageChanged = languageChanged;
    }

    public String getRedirectPath() {
        // A null or empty redirectPath falls back to "/start.do".
        return StringUtils.isEmpty(redirectPath) ? "/start.do" : redirectPath;
    }

    /**
     * @return path of the screen named, for the edited user, coming back to this page.
     */
    private String screenPath(String screen) {
        try {
            // E.g. userId 42 and "/copyAdminRights.do" give
            // "/copyAdminRights.do?userId=42&redirectPath=%2FeditUser.do%3FuserId%3D42"; encoding
            // keeps the return path's own ? and = inside the redirectPath value, which the target
            // form then returns to.
            return screen + "?userId=" + userId + "&redirectPath=" + URLEncoder.encode("/editUser.do?userId=" + userId, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String getChangeUserPasswordPath() {
        return screenPath("/changeUserPassword.do");
    }

    public String getCopyAdminRightsPath() {
        return screenPath("/copyAdminRights.do");
    }

    /**
     * The publisher change screen is not part of this application; its path is named all the same.
     */
    public String getChangeCreatorPublishershipPath() {
        return screenPath("/changeCreatorPublishership.do");
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public boolean isAccountValid() {
        return accountValid;
    }

    public void setAccountValid(boolean accountValid) {
        this.accountValid = accountValid;
    }

    public boolean isShowEmail() {
        return showEmail;
    }

    public void setShowEmail(boolean showEmail) {
        this.showEmail = showEmail;
    }

    public boolean isAllowManageSystemViewType() {
        return allowManageSystemViewType;
    }

    public void setAllowManageSystemViewType(boolean allowManageSystemViewType) {
        this.allowManageSystemViewType = allowManageSystemViewType;
    }

    public boolean isEnableHtmlNotification() {
        return enableHtmlNotification;
    }

    public void setEnableHtmlNotification(boolean enableHtmlNotification) {
        this.enableHtmlNotification = enableHtmlNotification;
    }

    public boolean isAdminPrivileges() {
        return adminPrivileges;
    }

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
    }

    public boolean isManageOwnGroups() {
        return manageOwnGroups;
    }

    public void setManageOwnGroups(boolean manageOwnGroups) {
        this.manageOwnGroups = manageOwnGroups;
    }

    public boolean isManageOwnProxies() {
        return manageOwnProxies;
    }

    public void setManageOwnProxies(boolean manageOwnProxies) {
        this.manageOwnProxies = manageOwnProxies;
    }

    public boolean isManageOwnUsers() {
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

    public int getShowTree() {
        return showTree;
    }

    public void setShowTree(int showTree) {
        this.showTree = showTree;
    }

    public Integer getSelectedSystemViewTypeId() {
        return selectedSystemViewTypeId;
    }

    public void setSelectedSystemViewTypeId(Integer selectedSystemViewTypeId) {
        this.selectedSystemViewTypeId = selectedSystemViewTypeId;
    }

    public int getSelectedCategoryId() {
        return selectedCategoryId;
    }

    /**
     * load maps a missing home category to 1, so this is always a number.
     */
    public void setSelectedCategoryId(int selectedCategoryId) {
        this.selectedCategoryId = selectedCategoryId;
    }

    public Integer getSelectedSessionTimeout() {
        return selectedSessionTimeout;
    }

    public void setSelectedSessionTimeout(Integer selectedSessionTimeout) {
        this.selectedSessionTimeout = selectedSessionTimeout;
    }

    public String getSelectedQuota() {
        return selectedQuota;
    }

    /**
     * After a load this holds the text "null" when the user has no quota.
     */
    public void setSelectedQuota(String selectedQuota) {
        this.selectedQuota = selectedQuota;
    }

    public Integer getSelectedLanguageId() {
        return selectedLanguageId;
    }

    public void setSelectedLanguageId(Integer selectedLanguageId) {
        this.selectedLanguageId = selectedLanguageId;
    }

    public Integer[] getAddGroupIds() {
        return addGroupIds;
    }

    public void setAddGroupIds(Integer[] addGroupIds) {
        this.addGroupIds = addGroupIds;
    }

    public Integer[] getSelectedAddGroupIds() {
        return selectedAddGroupIds;
    }

    public void setSelectedAddGroupIds(Integer[] selectedAddGroupIds) {
        this.selectedAddGroupIds = selectedAddGroupIds;
    }

    public Integer[] getSelectedRemoveGroupIds() {
        return selectedRemoveGroupIds;
    }

    public void setSelectedRemoveGroupIds(Integer[] selectedRemoveGroupIds) {
        this.selectedRemoveGroupIds = selectedRemoveGroupIds;
    }

    /**
     * Replacing the list leaves the dyna values of dropped proxies in place; getProxyUsers reads
     * only the ids in this list, and a dropped current proxy is replaced in synchronizeForm.
     */
    public Integer[] getAddProxyUserIds() {
        return addProxyUserIds;
    }

    public void setAddProxyUserIds(Integer[] addProxyUserIds) {
        this.addProxyUserIds = addProxyUserIds;
    }

    public Integer[] getSelectedAddProxyUserIds() {
        return selectedAddProxyUserIds;
    }

    public void setSelectedAddProxyUserIds(Integer[] selectedAddProxyUserIds) {
        this.selectedAddProxyUserIds = selectedAddProxyUserIds;
    }

    public Integer[] getSelectedRemoveProxyUserIds() {
        return selectedRemoveProxyUserIds;
    }

    public void setSelectedRemoveProxyUserIds(Integer[] selectedRemoveProxyUserIds) {
        this.selectedRemoveProxyUserIds = selectedRemoveProxyUserIds;
    }

    public Integer getCurrentProxyUserId() {
        return currentProxyUserId;
    }

    /**
     * Setting this directly does not copy the fields into the dyna values; getProxyUsers writes
     * the fields under whichever id is current when it runs.
     */
    public void setCurrentProxyUserId(Integer currentProxyUserId) {
        this.currentProxyUserId = currentProxyUserId;
    }

    public String getProxyDescription() {
        return proxyDescription;
    }

    public void setProxyDescription(String proxyDescription) {
        this.proxyDescription = proxyDescription;
    }

    public String getProxyValidFrom() {
        return proxyValidFrom;
    }

    public void setProxyValidFrom(String proxyValidFrom) {
        this.proxyValidFrom = proxyValidFrom;
    }

    public String getProxyValidUntil() {
        return proxyValidUntil;
    }

    public void setProxyValidUntil(String proxyValidUntil) {
        this.proxyValidUntil = proxyValidUntil;
    }

    /**
     * The list load built, returned as it is; a later load replaces it.
     */
    public List getDynaAttributes() {
        return dynaAttributes;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * A different id makes the next getEditUser call fetch that user and also changes whose
     * proxies and screen paths the form uses.
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }
}
