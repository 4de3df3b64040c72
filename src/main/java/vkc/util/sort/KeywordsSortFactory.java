package vkc.util.sort;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vkc.db.entities.VKCKeyword;

/**
 * Sorts lists of keywords (VKCKeyword).
 */
public class KeywordsSortFactory {

    /** alphabetically by term, ignoring case */
    public static final int SORT_BY_TERM = 1;

    private static final Comparator BY_TERM = new Comparator() {
        public int compare(Object a, Object b) {
            return ((VKCKeyword) a).getTerm().compareToIgnoreCase(((VKCKeyword) b).getTerm());
        }
    };

    /**
     * Sorts the list in place as the sort type says; other types leave it as it is.
     */
    public static void sort(List keywords, int sortType) {
        if (sortType == SORT_BY_TERM) {
            Collections.sort(keywords, BY_TERM);
        }
    }
}
