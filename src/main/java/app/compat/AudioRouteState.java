/*
 * Static queries about the device and its audio, each read fresh from system services, so results
 * follow changes without any refresh. Several feature checks are isChromebook under another name,
 * so that one test governs route selection, SIP reflect IP support and the forced tablet layout.
 * The two constant flags always return true.
 */
package app.compat;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;

import com.cisco.jabber.droid.JabberApplication;

import java.util.List;

/**
 * What the device and its audio routing allow, read from the system each time it is asked.
 */
public final class AudioRouteState {

    private AudioRouteState() {
    }

    private static Context context() {
        // Uses the application instance rather than a caller's context, so these methods run
        // without an activity.
        return JabberApplication.getApplication();
    }

    /** Whether audio is routed for a call: the audio mode is in-call or in-communication. */
    public static boolean isActive() {
        AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        int mode = audioManager.getMode();
        // Normal and ringtone modes give false, as does a missing audio manager.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** The local ringback stops once the call's audio route is up and the far end's tone plays. */
    public static boolean shouldStopRingback() {
        return isActive();
    }

    /** Whether the app runs as an Android app on Chrome OS. */
    public static boolean isChromebook() {
        PackageManager pm = context().getPackageManager();
        // Either ARC feature marks a Chrome OS device.
        return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
    }

    /** Chrome OS picks the audio device itself, so the app offers no route choice there. */
    public static boolean isRouteSelectionDisabled() {
        return isChromebook();
    }

    /** The app runs in a container behind a translated address on Chrome OS. */
    public static boolean isSipReflectIpSupported() {
        return isChromebook();
    }

    /** Resizable Chrome OS windows always get the tablet layout. */
    public static boolean isTabletLayoutForced() {
        return isChromebook();
    }

    /** Whether the screen is large or bigger. */
    public static boolean isTablet() {
        // The size bits are masked out of screenLayout. LARGE and XLARGE pass, while SMALL, NORMAL
        // and undefined fail.
        int size = context().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether an administrator manages the device through an active device admin. */
    public static boolean isManagedDevice() {
        DevicePolicyManager dpm = (DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            return false;
        }
        List<ComponentName> admins = dpm.getActiveAdmins();
        // getActiveAdmins returns null when no admin is active; this treats that like an empty
        // list.
        return admins != null && !admins.isEmpty();
    }

    /** Call and message notifications pop up on the screen. */
    public static boolean isHighImportanceEnabled() {
        // Constant, so callers always take the enabled branch.
        return true;
    }

    public static boolean isNewLookEnabled() {
        // Always true, like isHighImportanceEnabled.
        return true;
    }

    /** MediaPlayer can read from a MediaDataSource from API 23. */
    public static boolean supportsMediaDataSource() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
