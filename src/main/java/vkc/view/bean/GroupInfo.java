package vkc.view.bean;

/**
 * What lists of groups show of a group.
 */
public class GroupInfo {

    private String name;

    public GroupInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
