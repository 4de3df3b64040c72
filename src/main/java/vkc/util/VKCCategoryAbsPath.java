package vkc.util;

import java.util.List;

/**
 * The names of a category and the categories above it, the root first.
 */
public class VKCCategoryAbsPath {

    private List names;

    public VKCCategoryAbsPath(List names) {
        this.names = names;
    }

    /**
     * @return the names joined by "/", e.g. "/root/Projects/Alpha"
     */
    public String getAbsolutePathString() {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            path.append('/').append(names.get(i));
        }
        return path.toString();
    }
}
