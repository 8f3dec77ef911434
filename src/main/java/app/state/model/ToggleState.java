/*
 * Mutable box for one enabled flag, held in a public field.
 */
package app.state.model;

public class ToggleState {
    public boolean enabled;
    
    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }
}
