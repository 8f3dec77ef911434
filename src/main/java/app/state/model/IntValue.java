/*
 * Immutable wrapper for a single int, fixed at construction.
 */
package app.state.model;

public class IntValue {
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }
}
