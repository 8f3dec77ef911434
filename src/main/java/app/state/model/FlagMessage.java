/*
 * Mutable pair of an enabled flag and a message string, both public.
 */
package app.state.model;

public class FlagMessage {
    public boolean enabled;
    public String message;

    public FlagMessage(boolean enabled, String message) {
        this.enabled = enabled;
        this.message = message;
    }
}
