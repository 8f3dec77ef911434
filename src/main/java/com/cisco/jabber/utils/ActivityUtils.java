package com.cisco.jabber.utils;

import android.app.Activity;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** Recreates the activity so it shows its data anew; a null or finishing activity is left. */
    public static void refreshActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.recreate();
        }
    }
}
