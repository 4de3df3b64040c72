package vkc.administration.form;

import java.util.List;

import vkc.db.serializer.VKCUserSerializer;
import vkc.exception.DBException;
import vkc.util.StringUtils;
import vkc.view.bean.UserInfo;
import vkc.view.form.BasicActionForm;

/**
 * The form of the page copying a user's admin rights (userId) to another user (selectedUserId).
 */
public final class CopyAdminRightsForm extends BasicActionForm {

    private Integer userId;
    private Integer selectedUserId;
    private String redirectPath;

    public UserInfo getUserInfo() throws DBException {
        return VKCUserSerializer.retrieveUserInfo(userId);
    }

    /**
     * @return the users the rights may go to: all but the user whose rights they are.
     */
    public List getUserInfos() throws DBException {
        List users = VKCUserSerializer.retrieveUserInfos();
        for (int i = users.size() - 1; i >= 0; i--) {
            if (((UserInfo) users.get(i)).getUserId().equals(userId)) users.remove(i);
        }
        return users;
    }

    public String getRedirectPath() {
        return StringUtils.isEmpty(redirectPath) ? "/start.do" : redirectPath;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getSelectedUserId() {
        return selectedUserId;
    }

    public void setSelectedUserId(Integer selectedUserId) {
        this.selectedUserId = selectedUserId;
    }

    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }
}
