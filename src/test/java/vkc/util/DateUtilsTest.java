/*
 * Checks that DateUtils.parseDate reads yyyy-MM-dd and dd.MM.yyyy, trimmed, as midnight, and
 * returns null for null, empty or other text, impossible days and trailing characters.
 */
package vkc.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void parsesBothFormsAndRejectsOthers() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2024-03-31 00:00", f.format(DateUtils.parseDate("2024-03-31")));
        assertEquals("2024-03-31 00:00", f.format(DateUtils.parseDate(" 31.03.2024 ")));
        assertNull(DateUtils.parseDate(null));
        assertNull(DateUtils.parseDate(""));
        assertNull(DateUtils.parseDate("soon"));
        // 30 February gives null, so the day is not rolled over into March.
        assertNull(DateUtils.parseDate("2024-02-30"));
        assertNull(DateUtils.parseDate("2024-03-31x"));
    }
}
