/*
 * Renders a throwable as text: its message, then a newline, then the full stack trace as
 * printStackTrace prints it, causes included.
 */
package app.logging;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableFormatter {

    public static String describeThrowable(final Throwable throwable) {
        final StringBuilder builder = new StringBuilder();
        appendThrowable(throwable, builder);
        return builder.toString();
    }

    @SuppressFBWarnings(value = "ERRMSG", justification = "Error is for potential information exposure through error message. However this is only information describing the exception.")
    private static void appendThrowable(final Throwable throwable, StringBuilder builder) {
        // A null message is appended as the text "null". The message also shows again in the first
        // line of the trace.
        builder.append(throwable.getMessage());
        builder.append('\n');

        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        builder.append(writer.toString());
    }
}
