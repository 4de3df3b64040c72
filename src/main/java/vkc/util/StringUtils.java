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
     * @return s without leading and trailing white space, "" for null.
     */
    public static final String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Writes a number with the letters a to j for the digits 0 to 9, so a word tokenizer keeps it
     * as a word: 120 gives "bca", -5 gives "-f".
     */
    public static final String encodeToLetter(Integer value) {
        String digits = value.toString();
        StringBuffer buf = new StringBuffer(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            buf.append(Character.isDigit(c) ? (char) ('a' + (c - '0')) : c);
        }
        return buf.toString();
    }

    /**
     * @return the value as text, "" for null.
     */
    public static final String toString(Long value) {
        return value == null ? "" : value.toString();
    }
}
