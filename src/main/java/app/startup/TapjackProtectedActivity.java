/*
 * Sets the window's root view to filter touches when obscured, after the MAM create step, so the
 * framework drops touches that arrive while another window covers this one.
 */
package app.startup;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import com.microsoft.intune.mam.client.app.MAMAppCompatActivity;

import com.cisco.jabber.utils.Logger;

public abstract class TapjackProtectedActivity extends MAMAppCompatActivity {
    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        final Window window = getWindow();
        // Skipped when the activity has no window.
        if (null != window) {
            View view = window.getDecorView().getRootView();
            if (view != null) {
                Logger.debug(Logger.LoggerModule.JABBER, TapjackProtectedActivity.class, "onCreate", "tap jacking enabled");
                view.setFilterTouchesWhenObscured(true);
                if (!view.getFilterTouchesWhenObscured()) {
                    view.setFilterTouchesWhenObscured(false);
                }
            }
        }
    }
}
