package vkc.util;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * String helpers for texts stored with XML entities.
 */
public class VKCStringUtils {

    /**
     * @return s with XML entities (named and numeric) replaced by their characters; null stays null.
     */
    public static String decodeXmlEntities(String s) {
        return StringEscapeUtils.unescapeXml(s);
    }

    /**
     * @return s without the control characters XML cannot hold; null stays null.
     */
    public static String filterUnicodeChars(String s) {
        if (s == null) return null;
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') buf.append(c);
        }
        return buf.toString();
    }

    /**
     * @return s with its line breaks as HTML breaks; null stays null.
     */
    public static String htmlFormatedText(String s) {
        if (s == null) return null;
        return s.replaceAll("\r?\n", "<br>");
    }

    /**
     * @return s with the named HTML entities (&amp;nbsp;, &amp;euro;, ...) the Swing HTML view does not
     *         know replaced by their characters; null stays null.
     */
    public static String decodeNamedXmlEntitiesNotInSwing(String s) {
        return StringEscapeUtils.unescapeHtml(s);
    }

    /**
     * @return s with each HTML tag replaced by a blank; null stays null.
     */
    public static String removeHtmlTags(String s) {
        if (s == null) return null;
        return s.replaceAll("<[^>]*>", " ");
    }

    /**
     * @return s with the characters XML gives a meaning written as entities; null stays null.
     */
    public static String encodeXmlEntities(String s) {
        return StringEscapeUtils.escapeXml(s);
    }

    /**
     * @return the parts of s between the delimiter characters, empty parts left out; e.g. the
     *         lines of a text with delimiters "\r\n"
     */
    public static Vector stringToVector(String s, String delimiters) {
        Vector parts = new Vector();
        for (StringTokenizer st = new StringTokenizer(s == null ? "" : s, delimiters); st.hasMoreTokens();) {
            parts.add(st.nextToken());
        }
        return parts;
    }

    /**
     * @param languageId the id of the language whose number format is used
     * @return the size in Bytes, KB, MB or GB (steps of 1024) with one decimal, e.g. "1,5 MB" in
     *         German
     */
    public static String formatBytes(long bytes, String languageId) {
        String[] units = { "Bytes", "KB", "MB", "GB" };
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(
                vkc.db.serializer.VKCLanguageSerializer.getLanguage(Integer.valueOf(languageId)).getLocale());
        format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
        return format.format(size) + " " + units[unit];
    }
}
