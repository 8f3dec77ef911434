/*
 * Bridges java.util.logging to the Android log. publish maps the record's level to a logcat
 * priority and shortens the logger name into a tag. It then formats the message with its
 * parameters and any stack trace, and writes one entry. Failures while publishing are reported to
 * logcat under a fixed tag rather than thrown to the caller.
 */
package app.logging;

import android.util.Log;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@SuppressFBWarnings(value = "ERRMSG",
                    justification = "Error is for possible information exposed through an error message." +
                                    "Suppressing because this is our generic log handler. We will make sure information is not" +
                                    "exposed in specific use cases of the logger handler.")
public class LogCatHandler extends Handler {

    private static final Formatter FORMATTER = new Formatter() {
        @Override
        public String format(LogRecord record) {
            final Throwable thrown = record.getThrown();
            final Object[] params = record.getParameters();
            String msg = record.getMessage();

            // MessageFormat runs only when parameters exist, so a message without them keeps its
            // braces and apostrophes literally.
            if (params != null) {
                msg = MessageFormat.format(record.getMessage(), params);
            }
            if (thrown != null) {
                final StringWriter writer = new StringWriter();
                final PrintWriter printer = new PrintWriter(writer);
                // The message goes ahead of the trace, separated by a newline. The flush before
                // reading makes sure the trace text has reached the writer.
                writer.write(msg);
                writer.write("\n");
                thrown.printStackTrace(printer);
                printer.flush();

                return writer.toString();
            } else {
                return msg;
            }
        }
    };

    public LogCatHandler() {
        this.setFormatter(FORMATTER);
    }

    /**
     * Maps by numeric level: SEVERE (1000) and above gives ERROR, WARNING (900) gives WARN and
     * INFO (800) gives INFO. CONFIG, FINE and anything lower all give DEBUG.
     */
    private static int toAndroidPriority(final Level level) {
        final int levelInt = level.intValue();
        if (levelInt >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (levelInt >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (levelInt >= Level.INFO.intValue()) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }

    /**
     * Each record goes straight to logcat, so there is nothing to flush or release.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        try {
            int priority = toAndroidPriority(record.getLevel());
            String tag = record.getLoggerName();
            // Records from loggers without a name fall back to a fixed tag.
            if (tag == null) {
                tag = "UNKNOWN";
            } else {
                final int len = tag.length();
                if (len > 23) {  // logcat tags are limited to 23 chars.
                    final int dotIndex = tag.lastIndexOf(".");
                    // Keeps the text after the last dot when it has at most 21 characters. For
                    // example, a 37-character name ending in ".LogCatHandler" becomes
                    // "LogCatHandler". Otherwise, or when there is no dot (dotIndex -1), the last
                    // 23 characters are kept.
                    if (len - dotIndex < 23) {
                        tag = tag.substring(dotIndex + 1);
                    } else {
                        tag = tag.substring(tag.length() - 23);
                    }
                }
            }

            Log.println(priority, tag, getFormatter().format(record));
        } catch (RuntimeException exception) {
            // Catching here keeps a bad format pattern or parameter from throwing into the code
            // that logged.
            Log.e("LogCatHandler", "Error logging message.", exception);
        }
    }
}
