/*
 * Separates a value's logged text from the value the code uses.
 */
package app.logging;

/**
 * A value written to the log under a label: toString() gives what the log shows, value() the
 * real value.
 */
public interface LogLabel {
    String value();
}
