/*
 * On each lifecycle event, compares the running version with the configured BlockVersionBelow
 * value and, when blocked, shows a non-cancelable dialog on the current activity. handleEvent
 * reads the config and isBlocked compares the versions part by part. showUpgradeDialog avoids
 * stacking a second dialog on the same activity, and the dialog's button leads to openUpgradeLink.
 * The only shared state is the weakly held last dialog.
 */
package com.cisco.jabber.app.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.factory.JabberConfigKeys;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Enforces the configured lowest allowed version (BlockVersionBelow). When the running version is
 * below it, the current screen is covered by a dialog that cannot be dismissed; its button opens
 * the configured upgrade link, if any, and closes the screen.
 */
public final class ForceUpgradeManager {
    /** A Jabber activity was created. */
    public static final int EVENT_ACTIVITY_CREATED = 0;
    /** A Jabber activity was resumed, or the network address changed while one is current. */
    public static final int EVENT_ACTIVITY_RESUMED = 1;

    /**
     * Held weakly, so this static field does not keep the dialog, and through it the activity,
     * from being collected.
     */
    private static WeakReference<Dialog> shownDialog;

    private ForceUpgradeManager() {
    }

    public static void handleEvent(int event) {
        String blockBelow = JcfServiceManager.getInstance().getConfigManager()
                .getConfig(JabberConfigKeys.KEY_BLOCK_VERSION_UNDER, "");
        // An empty config value means there is no minimum, so nothing is blocked.
        if (!isBlocked(JabberUtils.getAppVersion(), blockBelow)) {
            return;
        }
        Logger.info(Logger.LoggerModule.LIFECYCLE, ForceUpgradeManager.class, "handleEvent",
                "event %d: version %s is below %s", event, JabberUtils.getAppVersion(), blockBelow);
        // A created event only logs; the dialog waits for the resume event, when the activity is
        // current.
        if (event == EVENT_ACTIVITY_RESUMED) {
            showUpgradeDialog(JabberApplication.getCurrentActivity());
        }
    }

    /**
     * True when blockBelow is set and version is lower, comparing the dot-separated numbers one by
     * one (a missing part counts as 0, a part that is not a number stops the comparison).
     */
    static boolean isBlocked(String version, String blockBelow) {
        if (TextUtils.isEmpty(blockBelow) || TextUtils.isEmpty(version)) {
            return false;
        }
        // For example, "12.9" against "12.10" compares 12 with 12, then 9 with 10, so it is
        // blocked. "12.9.1" against "12.9" treats the missing part as 0, and 1 > 0 is not blocked.
        // "12.9" against "12.9.0" ties and is not blocked.
        String[] current = version.trim().split("\\.");
        String[] lowest = blockBelow.trim().split("\\.");
        int parts = Math.max(current.length, lowest.length);
        for (int i = 0; i < parts; i++) {
            long a;
            long b;
            try {
                a = i < current.length ? Long.parseLong(current[i]) : 0;
                b = i < lowest.length ? Long.parseLong(lowest[i]) : 0;
            } catch (NumberFormatException e) {
                // A part such as "9-beta" fails to parse, so the version is let through rather
                // than blocked.
                return false;
            }
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private static void showUpgradeDialog(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = shownDialog == null ? null : shownDialog.get();
        // Skips only when the same activity already shows the dialog; another activity gets its
        // own.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.force_upgrade_title)
                .setMessage(R.string.force_upgrade_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (d, which) -> openUpgradeLink(activity))
                .create();
        dialog.setOwnerActivity(activity);
        dialog.show();
        shownDialog = new WeakReference<>(dialog);
    }

    private static void openUpgradeLink(Activity activity) {
        String url = JcfServiceManager.getInstance().getConfigManager()
                .getConfig(JabberConfigKeys.AUTOUPGRADE_ANDROID, "");
        if (!TextUtils.isEmpty(url)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Logger.warn(Logger.LoggerModule.LIFECYCLE, ForceUpgradeManager.class, "openUpgradeLink",
                        "no activity for the upgrade link");
            }
        }
        // Runs even when there is no link or no app to open it, so the blocked screen always
        // closes.
        activity.finish();
    }
}
