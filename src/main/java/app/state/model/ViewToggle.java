/*
 * Pairs an enabled flag with an optional Android View; the one-argument constructor leaves the
 * view null.
 */
package app.state.model;

import android.view.View;

public class ViewToggle {
    public boolean enabled;
    public View view;

    public ViewToggle(boolean enabled) {
        this(enabled, null);
    }

    public ViewToggle(boolean enabled, View view) {
        this.enabled = enabled;
        this.view = view;
    }
}
