/*
 * A mutable bean of user fields for display. It has only getters and setters, and every field is
 * an Integer or String, so any value not set stays null.
 */
package vkc.view.bean;

/**
 * The few things the pages show of a user.
 */
public class UserInfo {

    private Integer userId;
    private String username;
    private String fullName;
    /**
     * Id of the user recorded as this user's creator; CopyAdminRightsIT shows such creator ids
     * passing from one owner to another.
     */
    private Integer creatorId;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    /** minutes between two notification mails */
    private Integer messagingInterval;

    /**
     * Returns null when no interval was set, not 0, so callers must check before unboxing.
     */
    public Integer getMessagingInterval() {
        return messagingInterval;
    }

    public void setMessagingInterval(Integer messagingInterval) {
        this.messagingInterval = messagingInterval;
    }
}
