/*
 * Pairs a user id with two counts. The counts are primitive ints and read 0 until set, while
 * userId is an Integer and stays null until set.
 */
package vkc.view.bean;

/**
 * What a user has published and created.
 */
public class UserStatistics {

    private Integer userId;
    private int numPublishedDocuments;
    private int numCreatedCategories;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public int getNumPublishedDocuments() {
        return numPublishedDocuments;
    }

    public void setNumPublishedDocuments(int numPublishedDocuments) {
        this.numPublishedDocuments = numPublishedDocuments;
    }

    public int getNumCreatedCategories() {
        return numCreatedCategories;
    }

    public void setNumCreatedCategories(int numCreatedCategories) {
        this.numCreatedCategories = numCreatedCategories;
    }
}
