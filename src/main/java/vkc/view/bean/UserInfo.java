package vkc.view.bean;

/**
 * The few things shown or used of a user without loading the whole user.
 */
public class UserInfo {

    /** minutes between two notification mails */
    private Integer messagingInterval;

    public Integer getMessagingInterval() {
        return messagingInterval;
    }

    public void setMessagingInterval(Integer messagingInterval) {
        this.messagingInterval = messagingInterval;
    }
}
