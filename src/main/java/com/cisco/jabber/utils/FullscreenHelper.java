/*
 * Dims an activity into a fullscreen state and restores it. canDim remembers the activity and
 * applies the dim state: brightness 0.1, the content root hidden, FLAG_FULLSCREEN set and, for a
 * TapjackProtectedActivity, the action bar hidden. canUndim reverses each of these on the
 * remembered activity. Both report whether the window was actually changed.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import app.startup.TapjackProtectedActivity;

import java.lang.ref.WeakReference;

/**
 * That class is used for managing fullscreen mode for selected activity.
 */
public class FullscreenHelper implements DimStrategy {
    /**
     * Held weakly so a dimmed activity can still be garbage collected; canUndim then finds null
     * and returns false.
     */
    private WeakReference<Activity> activityRef;

    private boolean applyFullscreen(Activity activity, boolean enterFullscreen) {
        if (activity == null) {
            return false;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        ViewGroup contentView = window.getDecorView().findViewById(android.R.id.content);
        View rootContentView = contentView.getChildAt(0);

        // An activity whose content view has no child yet gets no window changes at all, and the
        // caller sees false.
        if (rootContentView == null) {
            return false;
        }

        if (enterFullscreen) {
            lp.screenBrightness = 0.1F;
            rootContentView.setVisibility(View.INVISIBLE);
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            if (activity instanceof TapjackProtectedActivity) {
                ActionBar actionBar = ((TapjackProtectedActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        } else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            rootContentView.setVisibility(View.VISIBLE);

            if (activity instanceof TapjackProtectedActivity) {
                ActionBar actionBar = ((TapjackProtectedActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }
        }

        window.setAttributes(lp);
        return true;
    }

    @Override
    public boolean canUndim() {
        // False when canDim was never called or the remembered activity is gone.
        return activityRef != null && applyFullscreen(activityRef.get(), false);
    }

    @Override
    public boolean canDim(Activity activity) {
        activityRef = new WeakReference<>(activity);
        return applyFullscreen(activity, true);
    }
}
