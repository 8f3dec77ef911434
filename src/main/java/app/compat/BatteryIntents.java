/*
 * Static builders and launchers for system settings screens, plus a charging check. Test
 * canOpenOptimizationSettings before openOptimizationSettings, since starting an intent that
 * nothing handles throws. The launchers add FLAG_ACTIVITY_NEW_TASK so they also work from a
 * non-activity context.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;

/**
 * Intents for the system's battery, full-screen notification and security settings.
 */
public final class BatteryIntents {

    private BatteryIntents() {
    }

    public static boolean isCharging(Context context) {
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing broadcast or status extra gives -1, which reads as not charging; a full
        // battery counts as charging too.
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** The system dialog that asks to exempt this app from battery optimization. */
    @SuppressLint("BatteryLife")
    public static Intent systemBatterySettingsIntent(Context context) {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /** Whether some app on the device handles the system exemption dialog. */
    public static boolean canOpenOptimizationSettings(Context context) {
        return systemBatterySettingsIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openOptimizationSettings(Context context) {
        context.startActivity(systemBatterySettingsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The list of apps' battery optimization, where the user exempts the app by hand. */
    public static void openManualSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The screen where the user lets this app show full-screen notifications (API 34). */
    public static Intent createBatteryIntent(Context context) {
        // The intent is only built here and the caller starts it; the action exists from API 34.
        return new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + context.getPackageName()));
    }

    /** Opens the security settings, where the user sets a screen lock. */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }
}
