package vkc.util;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * @return true for null and for the empty string.
     */
    public static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return s without leading and trailing blanks; null gives the empty string.
     */
    public static final String normalize(String s) {
        return s == null ? "" : s.trim();
    }
}
