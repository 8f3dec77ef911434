/*
 * Checks runtime permissions for a host activity and asks the user for any that are missing.
 * checkPermissions branches on whether a call is active. Outside a call it builds a list of
 * missing permissions, shows an indefinite snackbar whose OK action launches the system request,
 * and reconnects telephony; during a call it only asks for Bluetooth. Results from the main
 * request go to onPermissionResult, which reports denials and refreshes audio state. Several paths
 * end in the same check, which opens a battery settings screen on Android U or later when
 * telephony is disabled and full-screen intents are not allowed.
 */
package com.cisco.jabber.app

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.PermissionUtils
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.compat.ActivityFinder
import app.compat.BatteryIntents
import app.compat.SdkLevels
import app.notification.NotificationHelper

/**
 * All three launchers are registered in the constructor, so the presenter must be created before
 * the activity reaches STARTED, as registerForActivityResult requires.
 */
class HomePermissionPresenter(private val activity: FragmentActivity) {
    /**
     * Used only to open the battery settings screen; its result is ignored.
     */
    private val settingsLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    private fun requestMissingPermissions() {
        val missingPermissions = ArrayList<String>(4)
        // Stays -1 only when nothing is missing, and in that case the snackbar is never built.
        var message = -1

        // Audio, phone and Bluetooth permissions are gathered only while the phone configuration
        // reports telephony disabled. Otherwise only the notification permission can be requested.
        if (isCallServiceDisabled) {
            val areAudioPermissionsGranted = PermissionUtils.hasPermissions(activity, PermissionUtils.AUDIO_PERMISSIONS)
            val isTelephonyPermissionGranted =
                if (JabberUtils.hasTelephony(activity)) PermissionUtils.hasPermissions(activity, PermissionUtils.PHONE_PERMISSIONS) else true // true even though not present, so we don't request unnecessarily

            // The message names exactly what is missing among audio and phone. For example, with
            // audio missing and phone granted, AUDIO_PERMISSIONS is added and the microphone-only
            // text is chosen.
            if (!areAudioPermissionsGranted && !isTelephonyPermissionGranted) {
                missingPermissions.addAll(PermissionUtils.AUDIO_PERMISSIONS)
                missingPermissions.addAll(PermissionUtils.PHONE_PERMISSIONS)
                message = R.string.ftl_permission_microphone_phone_not_granted
            } else if (!areAudioPermissionsGranted) {
                missingPermissions.addAll(PermissionUtils.AUDIO_PERMISSIONS)
                message = R.string.ftl_permission_microphone_not_granted
            } else if (!isTelephonyPermissionGranted) {
                missingPermissions.addAll(PermissionUtils.PHONE_PERMISSIONS)
                message = R.string.ftl_permission_phone_not_granted
            }
            // Bluetooth keeps any message already chosen and uses the generic title only if it is
            // the first item. For example, with audio and Bluetooth missing, the list is the audio
            // permissions plus BLUETOOTH_CONNECT, shown under the microphone text.
            if (SdkLevels.isAtLeastS && !PermissionUtils.hasPermissions(activity, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
                if (missingPermissions.isEmpty()) {
                    message = R.string.permission_check_title
                }
                missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        // The notification permission applies from API 33 and, like Bluetooth, sets the message
        // only when nothing else is missing.
        if (SdkLevels.isAtLeastApi33 &&
            !PermissionUtils.hasPermissions(activity, PermissionUtils.getNotificationPermissions())) {
            if (missingPermissions.isEmpty()) {
                message = R.string.permission_check_title
            }
            missingPermissions.addAll(PermissionUtils.getNotificationPermissions())
        }
        // The request waits for the OK tap, so this method returns before any permission dialog
        // appears.
        if (!missingPermissions.isEmpty()) {
            val snackbar = ActivityFinder.makeSnackbar(
                activity,
                activity.findViewById(android.R.id.content),
                message,
                BaseTransientBottomBar.LENGTH_INDEFINITE)
            snackbar.setAction(activity.getString(R.string.ok)) {
                launchPermissions(missingPermissions)
            }
            snackbar.show()
        } else {
            // With nothing to request, the battery settings check runs here directly instead of
            // after a permission result.
            if (SdkLevels.isAtLeastU && isCallServiceDisabled &&
                (!NotificationHelper.getNotificationManager()
                    .canUseFullScreenIntent())) {
                settingsLauncher.launch(BatteryIntents.createBatteryIntent(activity))
            }
        }
    }

    private val isCallServiceDisabled: Boolean
        get() {
            val callSettings = JcfServiceManager.getInstance().configManager.phoneConfigDelegate
            return !callSettings.isTelephonyEnabled
        }

    private val isInCall: Boolean
        get() {
            val telephonyController = JcfServiceManager.getInstance().telephony
            return telephonyController.hasActiveConversations()
        }

    private val requestBluetoothPermissionLauncher: ActivityResultLauncher<Array<String>> =
        PermissionUtils.registerPermissionLauncher(activity) {
            if (SdkLevels.isAtLeastU &&
                isCallServiceDisabled &&
                (!NotificationHelper.getNotificationManager()
                    .canUseFullScreenIntent())) {
                settingsLauncher.launch(BatteryIntents.createBatteryIntent(activity))
            }
        }

    private fun launchPermissions(missingPermissions: ArrayList<String>) {
        requestPermissionLauncher.launch(missingPermissions.toTypedArray())
    }

    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> =
        PermissionUtils.registerPermissionLauncher(activity) {
            onPermissionResult()
        }

    /**
     * Rereads the permission state instead of the launcher's result map, so permissions granted
     * earlier count too. The three snackbars are mutually exclusive, and the combined case is
     * checked first.
     */
    fun onPermissionResult() {
        val areAudioPermissionsGranted = PermissionUtils.hasPermissions(activity, PermissionUtils.AUDIO_PERMISSIONS)
        val isTelephonyPermissionGranted =
            if (JabberUtils.hasTelephony(activity)) PermissionUtils.hasPermissions(activity, PermissionUtils.PHONE_PERMISSIONS) else true // true even though not present, so we don't request unnecessarily

        if (!areAudioPermissionsGranted && !isTelephonyPermissionGranted) {
            ActivityFinder.showSnackbar(activity,
                activity.findViewById(android.R.id.content),
                R.string.ftl_permission_microphone_phone_disabled,
                Snackbar.LENGTH_LONG)
        } else if (!areAudioPermissionsGranted) {
            ActivityFinder.showSnackbar(activity,
                activity.findViewById(android.R.id.content),
                R.string.ftl_permission_microphone_disabled,
                Snackbar.LENGTH_LONG)
        } else if (!isTelephonyPermissionGranted) {
            ActivityFinder.showSnackbar(activity,
                activity.findViewById(android.R.id.content),
                R.string.ftl_permission_phone_disabled,
                Snackbar.LENGTH_LONG)
        }
        // Once Bluetooth access is held on S or later, the audio service manager's state is
        // refreshed.
        if (SdkLevels.isAtLeastS && PermissionUtils.hasPermissions(activity, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
            JcfServiceManager.getInstance().audioServiceManager.refreshState()
        }
        if (SdkLevels.isAtLeastU && isCallServiceDisabled &&
            (!NotificationHelper.getNotificationManager()
                .canUseFullScreenIntent())) {
            settingsLauncher.launch(BatteryIntents.createBatteryIntent(activity))
        }
    }

    fun checkPermissions() {
        // Outside a call, the missing permissions are requested and telephony reconnects.
        // During a call, the Bluetooth request returns early and leaves the battery check to its
        // callback.
        if (!isInCall) {
            requestMissingPermissions()
            // Runs right after the snackbar is shown, not after the user answers it.
            JcfServiceManager.getInstance().telephony.reconnect()
        } else {
            if (SdkLevels.isAtLeastS && !PermissionUtils.hasPermissions(activity, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
                requestBluetoothPermissionLauncher.launch(PermissionUtils.BLUETOOTH_PERMISSIONS)
                return
            }
            if (SdkLevels.isAtLeastU && isCallServiceDisabled &&
                (!NotificationHelper.getNotificationManager()
                    .canUseFullScreenIntent())) {
                settingsLauncher.launch(BatteryIntents.createBatteryIntent(activity))
            }
        }
    }
}
