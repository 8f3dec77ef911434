/*
 * Immutable wrapper for one boolean, fixed once the constructor runs.
 */
package app.state.model;

public class ConstBoolValue {
    public final boolean value;

    public ConstBoolValue(boolean value) {
        this.value = value;
    }
}
