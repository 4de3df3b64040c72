package vkc.util.treeview;

/**
 * Keeps track of whether the category trees shown to the users are still up to date.
 */
public class TreeViewManager {

    private static final TreeViewManager instance = new TreeViewManager();

    /** the time of the last change of the categories, 0 for none */
    private long updateRequested = 0;

    private TreeViewManager() {
    }

    public static TreeViewManager getInstance() {
        return instance;
    }

    /**
     * Marks the category trees as changed, so the views build them anew.
     */
    public synchronized void requestUpdate() {
        updateRequested = System.currentTimeMillis();
    }
}
