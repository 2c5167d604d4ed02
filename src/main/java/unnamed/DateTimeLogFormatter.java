/*
 * Formats log records as one line: date and time to the millisecond, level, logger name and
 * message.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: local date and time, level, logger name and message, then any stack trace.
 */
public class DateTimeLogFormatter extends Formatter {

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * The method is synchronized because the single SimpleDateFormat instance is shared and is not
     * thread-safe.
     */
    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // formatMessage fills in the record's parameters; the newline ends the line before any
        // stack trace.
        sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ')
                .append(record.getLevel().getName()).append(' ')
                .append(record.getLoggerName()).append(": ")
                .append(formatMessage(record)).append('\n');
        // The trace is printed in full below the message line and ends with its own newline.
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
