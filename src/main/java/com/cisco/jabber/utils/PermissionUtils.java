/*
 * Groups the runtime permissions each feature needs into fixed arrays, some chosen by API level
 * once when the class loads, and offers checks over a whole group: hasPermissions for the current
 * grant state, shouldShowRationale before asking again, allGranted for request results and
 * registerPermissionLauncher for the activity result API. Each check treats a group as one unit:
 * it counts as granted only when every member is, and needs a rationale when any member does.
 */
package com.cisco.jabber.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The runtime permissions each feature needs, and checks and requests for them.
 */
public final class PermissionUtils {

    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};
    /** Bluetooth audio devices; asked for from API 31, where the permission exists. */
    public static final String[] BLUETOOTH_PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Fixed when the class loads: the two media read permissions from API 33, read and write of
     * external storage before that. From API 33 it holds the same permissions as
     * MEDIA_PERMISSIONS; below it, it differs only by the write permission.
     */
    public static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** Photos and videos: the media permissions from API 33, external storage before. */
    public static final String[] MEDIA_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The lower-case fields point at the very same array objects as the upper-case constants, not
     * copies, so both spellings always see the same contents.
     */
    public static final String[] audioPermissions = AUDIO_PERMISSIONS;
    public static final String[] cameraPermissions = CAMERA_PERMISSIONS;
    public static final String[] phonePermissions = PHONE_PERMISSIONS;
    public static final String[] contactsPermissions = CONTACTS_PERMISSIONS;
    public static final String[] bluetoothPermissions = BLUETOOTH_PERMISSIONS;
    public static final String[] storagePermissions = STORAGE_PERMISSIONS;
    public static final String[] mediaPermissions = MEDIA_PERMISSIONS;
    public static final String[] locationPermissions = LOCATION_PERMISSIONS;

    private PermissionUtils() {
    }

    /** Posting notifications needs a runtime permission from API 33; before, none. */
    public static String[] getNotificationPermissions() {
        // Before API 33 the array is empty, so hasPermissions on it returns true at once because
        // its loop never runs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
    }

    /** Whether every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean fragmentHasPermissions(Fragment fragment, String... permissions) {
        // requireContext throws when the fragment is not attached, so call this only while it is.
        return hasPermissions(fragment.requireContext(), permissions);
    }

    /** Whether the system asks to explain any of the permissions before requesting it again. */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean allGranted(int[] grantResults) {
        // A null or empty results array counts as not granted, the opposite of how hasPermissions
        // treats an empty array.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers a request for several permissions; the callback gets true when all of them were
     * granted. Must be called before the activity or fragment is created.
     */
    public static ActivityResultLauncher<String[]> registerPermissionLauncher(ActivityResultCaller caller,
            Function1<? super Boolean, Unit> callback) {
        // The result maps each requested permission to its grant; the callback gets true when no
        // entry is false, so an empty map also gives true.
        return caller.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> callback.invoke(!result.containsValue(Boolean.FALSE)));
    }

    public static ActivityResultLauncher<String[]> registerFragmentPermissionLauncher(Fragment fragment,
            Function1<? super Boolean, Unit> callback) {
        // A Fragment is an ActivityResultCaller, so this only narrows the parameter type for
        // callers that hold a fragment.
        return registerPermissionLauncher(fragment, callback);
    }
}
