/*
 * Wraps PackageManager lookups so that callers pass plain int flags on every API level. On
 * TIRAMISU and above the flags are wrapped in the matching typed Flags object; below that the int
 * overloads are called directly. The component-enabled calls and the compat and no-flags variants
 * have no version split and simply delegate.
 */
package app.platform;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

/**
 * PackageManager calls written once for old and new platforms: from API 33 the flags are passed
 * in the typed form the platform asks for.
 */
public final class ComponentStateManager {
    private ComponentStateManager() {
    }

    /**
     * Throws NameNotFoundException when the package is not installed or not visible to this app,
     * the same way on both branches.
     */
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        // The typed overloads take the flag bits as a long, so the int value passes through
        // widened and unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
        }
        return pm.getPackageInfo(packageName, flags);
    }

    /** Same as getPackageInfo. */
    public static PackageInfo getPackageInfoCompat(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return getPackageInfo(pm, packageName, flags);
    }

    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags));
        }
        return pm.getApplicationInfo(packageName, flags);
    }

    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        // Zero flags asks for the basic ApplicationInfo without optional extras.
        return getApplicationInfo(pm, packageName, 0);
    }

    /**
     * The platform returns an empty list, not null, when no activity matches.
     */
    public static List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
        }
        return pm.queryIntentActivities(intent, flags);
    }

    /** The activity that would handle the intent, or null. */
    public static ResolveInfo resolveIntentActivity(PackageManager pm, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags));
        }
        return pm.resolveActivity(intent, flags);
    }

    /**
     * No typed-flag overload exists for this call, so there is no version check.
     */
    public static int getComponentEnabledSetting(PackageManager pm, ComponentName component) {
        return pm.getComponentEnabledSetting(component);
    }

    /**
     * state and flags, such as PackageManager.DONT_KILL_APP, pass straight through.
     */
    public static void setComponentEnabledSetting(PackageManager pm, ComponentName component, int state, int flags) {
        pm.setComponentEnabledSetting(component, state, flags);
    }
}
