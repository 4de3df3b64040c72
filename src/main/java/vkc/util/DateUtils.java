package vkc.util;

/**
 * Date helpers, also handed to the mail templates.
 */
public class DateUtils {
}
