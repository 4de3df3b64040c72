package vkc.util;

/**
 * Date helpers, also handed to the mail templates.
 */
public class DateUtils {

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
}
