/*
 * Turns each java.util.logging record into one line: timestamp, level, source class, source method
 * and message, followed by the stack trace when a throwable is attached. Both methods are
 * synchronized because SimpleDateFormat is not thread-safe, and setTimeStampFormat replaces the
 * format while records are being formatted.
 */
package vkc.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per entry: timestamp, level, source class and number, message; a thrown exception
 * follows with its stack trace.
 */
public class VKCFormatter extends Formatter {

    private SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public synchronized void setTimeStampFormat(String format) {
        timeStampFormat = new SimpleDateFormat(format);
    }

    public synchronized String format(LogRecord record) {
        StringBuffer buf = new StringBuffer();
        buf.append(timeStampFormat.format(new Date(record.getMillis()))).append(" ");
        buf.append(record.getLevel()).append(" ");
        buf.append(record.getSourceClassName()).append(" ");
        buf.append(record.getSourceMethodName()).append(": ");
        // getMessage gives the raw message text.
        buf.append(record.getMessage()).append("\n");
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            // Appends the text that printStackTrace wrote into the StringWriter.
            buf.append(sw);
        }
        return buf.toString();
    }
}
