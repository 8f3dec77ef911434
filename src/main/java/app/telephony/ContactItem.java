/*
 * Declares a single update() callback with no arguments or result.
 */
package app.telephony;

/**
 * Told when the benchmark has a new score.
 */
public interface ContactItem {
    void update();
}
