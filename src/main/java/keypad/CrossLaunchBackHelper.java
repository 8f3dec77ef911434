/*
 * Keeps, in static fields, whether the current call came from another app's link and the scheme
 * that leads back to it. Setters store the values while the link is handled. Later, returnToCaller
 * reads the scheme, clears all of this state, and either opens that scheme or moves this task to
 * the back.
 */
package keypad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cisco.jabber.utils.Logger;

/**
 * Remembers that a call was started by another app through a call link, and how to go back to
 * that app (the link's CrossLaunchBackSchema and CrossLaunchBackAppName parameters).
 */
public final class CrossLaunchBackHelper {
    /** Set when the current call was placed from a cross-launch link. */
    public static boolean fromCrossLaunch;

    private static String backSchema;
    private static String backAppName;

    private CrossLaunchBackHelper() {
    }

    public static void setBackSchema(String schema) {
        backSchema = schema;
    }

    public static void setBackAppName(String appName) {
        backAppName = appName;
    }

    /**
     * Opens the calling app through its back schema when the link gave one; otherwise moves this
     * task to the back so the previous app shows again. The stored values are cleared.
     */
    public static void returnToCaller(Activity activity) {
        // The scheme is copied before the fields are cleared, so the state is reset even when the
        // activity is null or no app takes the launch.
        String schema = backSchema;
        fromCrossLaunch = false;
        backSchema = null;
        backAppName = null;
        if (activity == null) {
            return;
        }
        if (!TextUtils.isEmpty(schema)) {
            String uri = schema.contains(":") ? schema : schema + "://";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.warn(Logger.LoggerModule.TELEPHONY, CrossLaunchBackHelper.class, "returnToCaller",
                        "no app for the back schema");
            }
        }
        // Also the fallback when no installed app handles the scheme.
        activity.moveTaskToBack(true);
    }
}
