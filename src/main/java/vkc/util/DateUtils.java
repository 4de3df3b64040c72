package vkc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers, also handed to the mail templates.
 */
public class DateUtils {

    /**
     * The form dates are typed in and shown in.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * @return the day (at midnight) the text names in DATE_FORMAT, null for an empty or no date.
     */
    public static Date parseDate(String date) {
        if (StringUtils.isEmpty(date)) return null;
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the date in DATE_FORMAT, "" for null.
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
