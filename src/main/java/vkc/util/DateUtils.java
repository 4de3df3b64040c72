package vkc.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers, also handed to the mail templates.
 */
public class DateUtils {

    /**
     * The forms a date may be entered in.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "dd.MM.yyyy"};

    /**
     * @return the start of the day s names ("2024-03-31" or "31.03.2024"), null when s is empty or
     *         no such date.
     */
    public static Date parseDate(String s) {
        if (StringUtils.isEmpty(s))
            return null;
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(s.trim(), pos);
            if (d != null && pos.getIndex() == s.trim().length())
                return d;
        }
        return null;
    }

    /**
     * @return the duration as hours, minutes and seconds, e.g. 3600000 ms gives "1:00:00".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return (seconds / 3600) + ":" + pad((seconds / 60) % 60) + ":" + pad(seconds % 60);
    }

    private static String pad(long n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * @return the date as yyyy-MM-dd, "" for null.
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERNS[0]).format(date);
    }

    /**
     * @return the date days later (earlier for a negative number)
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}
