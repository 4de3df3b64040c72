/*
 * Backs the group edit page across requests. synchronizeForm copies a stored group's name,
 * description, flags, dates and member ids into the fields. The page then edits the working member
 * list addUserIds, and getAddGroupUserIds and getRemoveGroupUserIds compare it with the members of
 * the cached group to tell what saving must change. The cached group is reloaded only when groupId
 * changes or synchronizeForm clears it. Both validate and synchronizeForm act on requests carrying
 * action.save.group, synchronizeForm also on every GET.
 */
package vkc.administration.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

import vkc.db.entities.VKCGroup;
import vkc.db.serializer.VKCGroupSerializer;
import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.DateUtils;
import vkc.util.StringUtils;
import vkc.view.bean.UserInfo;
import vkc.view.form.BasicActionForm;

/**
 * The form of the group edit page. It lives in the session: the members being edited
 * (addUserIds) are kept between the requests until saved.
 */
public final class EditGroupForm extends BasicActionForm {

    /**
     * Cache of the last loaded group; getGroup checks its id against groupId before reusing it.
     */
    private VKCGroup group;
    /**
     * Starts empty so Arrays.asList in minus and users has a list to work on before the first
     * load.
     */
    private Integer[] addUserIds = new Integer[0];
    private Integer groupId;
    private String groupname;
    private String description;
    private boolean accountValid;
    private boolean adminPrivileges;
    private String validFrom;
    private String validUntil;
    private Integer[] selectedAddUserIds;
    private Integer[] selectedRemoveUserIds;
    private String redirectPath;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        groupId = null;
        redirectPath = null;
        // Unticked check boxes are not sent with a request, so the flags are cleared before the
        // request is applied; otherwise a flag once true could never be turned off. The names,
        // dates and addUserIds are left as they are.
        accountValid = adminPrivileges = false;
        selectedAddUserIds = selectedRemoveUserIds = new Integer[0];
    }

    /**
     * Checks the group before it is saved: a name no other group has, dates as
     * DateUtils.DATE_FORMAT.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        // Any other submit, such as moving members between the lists, skips validation.
        if (request.getParameter("action.save.group") == null) return errors;
        try {
            if (StringUtils.isEmpty(groupname)) {
                errors.add("groupname", new ActionError("vkc.administration.error.groupname"));
            } else if (!groupname.equals(getGroup().getName()) && VKCGroupSerializer.isGroupExistent(groupname)) {
                errors.add("groupname", new ActionError("vkc.administration.error.groupname.exists"));
            }
        } catch (DBException e) {
            // A database failure is only logged: the name check then adds no error and the dates
            // are still checked.
            VKCLogManager.errorLog(this, "", e.getMessage(), e);
        }
        // Empty dates are allowed; each non-empty date that DateUtils.parseDate cannot read adds
        // its own error under "date", so two bad dates give two messages.
        String[] dates = { validFrom, validUntil };
        for (int i = 0; i < dates.length; i++) {
            if (!StringUtils.isEmpty(dates[i]) && DateUtils.parseDate(dates[i]) == null) {
                errors.add("date", new ActionError("vkc.administration.error.date", dates[i]));
            }
        }
        return errors;
    }

    /**
     * @return the group of groupId as last loaded, with its members then; null without an id.
     */
    public VKCGroup getGroup() throws DBException {
        if (groupId == null) return null;
        // E.g. group 5 cached and groupId now 7: group 7 is fetched; with groupId still 5 the
        // cached object is reused, even if the database changed since.
        if (group == null || !group.getGroupId().equals(groupId)) {
            group = VKCGroupSerializer.retrieveGroup(groupId);
        }
        return group;
    }

    /**
     * Fills the form from the database when the page is opened (GET) or the group was saved;
     * otherwise keeps what the user typed.
     */
    public void synchronizeForm(HttpServletRequest request) {
        try {
            if ("GET".equals(request.getMethod()) || request.getParameter("action.save.group") != null) {
                // Clearing the cache forces getGroup to read the stored state, including members
                // just saved.
                group = null;
                VKCGroup g = getGroup();
                // Without a group id the fields keep whatever they held.
                if (g == null) return;
                groupname = g.getName();
                description = g.getDescription();
                accountValid = g.getAccountValid();
                adminPrivileges = g.hasAdminPrivileges();
                validFrom = DateUtils.formatDate(g.getValidFrom());
                validUntil = DateUtils.formatDate(g.getValidUntil());
                // Replaces the working member list with the stored members, dropping any unsaved
                // additions or removals.
                addUserIds = (Integer[]) g.getGroupUserIds().toArray(new Integer[0]);
            }
        } catch (DBException e) {
            VKCLogManager.errorLog(this, "", e.getMessage(), e);
        }
    }

    /**
     * @return the ids in a but not in b.
     */
    private static List minus(List a, List b) {
        // Copies a so neither input list changes; removeAll drops every occurrence of each id in
        // b, e.g. a [1, 2, 3] and b [2] give [1, 3].
        List result = new ArrayList(a);
        result.removeAll(b);
        return result;
    }

    /**
     * @return the users to become members on saving.
     */
    public List getAddGroupUserIds() throws DBException {
        // E.g. stored members [1, 2] and addUserIds [2, 3] give [3] here and [1] from
        // getRemoveGroupUserIds.
        return minus(Arrays.asList(addUserIds), getGroup().getGroupUserIds());
    }

    /**
     * @return the members to leave the group on saving.
     */
    public List getRemoveGroupUserIds() throws DBException {
        return minus(getGroup().getGroupUserIds(), Arrays.asList(addUserIds));
    }

    /**
     * @return the UserInfos of the members (in), or of the other users (!in).
     */
    private List users(boolean in) throws DBException {
        List users = VKCUserSerializer.retrieveUserInfos();
        List ids = Arrays.asList(addUserIds);
        // Walks backwards so a removal does not shift elements still to be checked; a user stays
        // only when being in addUserIds matches the in flag.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (ids.contains(((UserInfo) users.get(i)).getUserId()) != in) users.remove(i);
        }
        return users;
    }

    public List getMembers() throws DBException {
        return users(true);
    }

    public List getAvailableUsers() throws DBException {
        return users(false);
    }

    public String getRedirectPath() {
        // A null or empty redirectPath falls back to "/start.do".
        return StringUtils.isEmpty(redirectPath) ? "/start.do" : redirectPath;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        // A different id makes the next getGroup call fetch that group instead of the cached one.
        this.groupId = groupId;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAccountValid() {
        return accountValid;
    }

    public void setAccountValid(boolean accountValid) {
        this.accountValid = accountValid;
    }

    public boolean isAdminPrivileges() {
        return adminPrivileges;
    }

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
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

    public Integer[] getAddUserIds() {
        return addUserIds;
    }

    public void setAddUserIds(Integer[] addUserIds) {
        // The page sends the whole working member list here; saving compares it with the stored
        // members through getAddGroupUserIds and getRemoveGroupUserIds.
        this.addUserIds = addUserIds;
    }

    public Integer[] getSelectedAddUserIds() {
        return selectedAddUserIds;
    }

    public void setSelectedAddUserIds(Integer[] selectedAddUserIds) {
        this.selectedAddUserIds = selectedAddUserIds;
    }

    public Integer[] getSelectedRemoveUserIds() {
        return selectedRemoveUserIds;
    }

    public void setSelectedRemoveUserIds(Integer[] selectedRemoveUserIds) {
        this.selectedRemoveUserIds = selectedRemoveUserIds;
    }

    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }
}
