package vkc.view;

/**
 * Ids of the application's views; a user's system view type is one of them.
 */
public class PageId {

    /** the archive seen as projects below the projects root category */
    public static final Integer PROJECT_VIEW = new Integer(1);

    /** the archive seen as functional views below their root category */
    public static final Integer FUNCTIONAL_VIEW = new Integer(2);
}
