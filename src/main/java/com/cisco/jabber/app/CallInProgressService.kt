/*
 * Runs a foreground service for as long as calls are active. start asks the platform to launch it
 * as a foreground service. onCreate then promotes it with the ongoing-call notification, registers
 * it as a conversation listener and on the EventBus, and arms a 15-second timer. The service stops
 * itself when the conversation list changes and no active conversation remains, or when the timer
 * fires with none present. Each StateEvent recomputes the foreground service type from the current
 * permissions and reapplies it only when it differs, and onDestroy undoes the timer, listener and
 * EventBus registrations.
 */
package com.cisco.jabber.app

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.TelephonyController
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import com.cisco.jabber.utils.PermissionUtils
import com.microsoft.intune.mam.client.app.MAMService
import app.compat.SdkLevels
import kotlin.jvm.JvmStatic
import app.notification.NotificationHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.state.model.StateEvent
import app.telephony2.TelephonyServiceListener

/**
 * Keeps the app in the foreground while a call is in progress.
 */
class CallInProgressService :
    MAMService(),
    TelephonyServiceListener {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            try {
                val intent = Intent(context, CallInProgressService::class.java)
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Logger.error(LoggerModule.JABBER, this, "startService",
                    "startService fail because ${e.message}")
            }
        }
    }

    /**
     * A main-thread handler that holds the delayed self-stop check, which onCreate posts and
     * onDestroy clears.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Resolved on first access, which in practice is the listener registration in onCreate.
     */
    private val telephonyService: TelephonyController by lazy {
        JcfServiceManager.getInstance().telephony
    }

    /**
     * Builds the type bitmask. Media playback is always set; microphone and camera are added only
     * on Android R or later with the matching permissions; connected device is added when
     * Bluetooth permission is held or not needed. For example, an R device with audio permission
     * and no camera permission gets MEDIA_PLAYBACK or MICROPHONE or CONNECTED_DEVICE.
     */
    private fun updateForegroundService(isCreating: Boolean) {
        var foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        val isAudioCallPermissionGranted = PermissionUtils.hasPermissions(this,
            PermissionUtils.AUDIO_PERMISSIONS) && SdkLevels.isAtLeastR
        if (isAudioCallPermissionGranted) {
            foregroundServiceType =
                foregroundServiceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        val isVideoCallPermissionGranted = PermissionUtils.hasPermissions(this,
            PermissionUtils.CAMERA_PERMISSIONS) && SdkLevels.isAtLeastR
        if (isVideoCallPermissionGranted) {
            foregroundServiceType =
                foregroundServiceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // Before Android S there is no runtime Bluetooth permission, so the connected-device type
        // is always added there.
        val isBluetoothPermissionGranted =
            !SdkLevels.isAtLeastS || PermissionUtils.hasPermissions(this,
                PermissionUtils.BLUETOOTH_PERMISSIONS)
        if (isBluetoothPermissionGranted) {
            foregroundServiceType =
                foregroundServiceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        }
        Logger.info(
            LoggerModule.JABBER,
            this,
            "startForegroundService",
            "start with foregroundType $foregroundServiceType, current type = ${getForegroundServiceType()}, first = $isCreating")
        // Creation always needs startForeground because the service was started with
        // startForegroundService. Later StateEvents repeat the call only when the computed type
        // differs from the current one.
        if (isCreating || getForegroundServiceType() != foregroundServiceType) {
            // notification id of the ongoing call notification
            startForeground(-559038737,
                NotificationHelper.getServiceOngoingNotification2(this,
                    getString(R.string.call_progress_dialing)),
                foregroundServiceType)
        }
    }

    override fun onMAMStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system will not recreate the service after killing it, so it exists only while
        // started through start.
        return START_NOT_STICKY
    }

    override fun onMAMBind(intent: Intent?): IBinder? {
        // Binding is not supported.
        return null
    }

    /**
     * This and the other empty overrides are listener callbacks the service does not act on.
     */
    override fun onConnectionFailed(connectionFailureReason: TelephonyDeviceConnectionFailureReason) {
    }

    override fun onConnectionStatusChanged2(connectionStatus: TelephonyDeviceConnectionStatus) {
    }

    override fun onCapabilitiesChanged(voiceEnabled: Boolean, videoEnabled: Boolean) {
    }

    override fun onConversationsChanged(added: TelephonyConversationVector,
                                        removed: TelephonyConversationVector) {
    }

    override fun onLineCountChanged(lineCount: Int) {
    }

    override fun onConversationListChanged(
        added: TelephonyConversationVector,
        removed: TelephonyConversationVector) {
        // Stops as soon as a change leaves no active conversation, removing the notification
        // together with the foreground state.
        if (!telephonyService.hasActiveConversations()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onAuthenticationChanged(authState: TelephonyAuthenticationStatus) {
    }

    override fun onRegistrationChanged(isRegistered: Boolean, conversationId: String) {
    }

    override fun onServiceReset() {
    }

    override fun onConversationRequestFailed(failureReason: TelephonyConversationRequestFailureReasonCode,
                                             conversationId: String) {
    }

    override fun onCreate() {
        super.onCreate()
        updateForegroundService(true)
        Logger.info(LoggerModule.JABBER,
            this,
            "onCreate",
            "CallInProgressService start")
        telephonyService.addConversationListener(this)
        // Runs the same stop check 15 seconds after creation, in case no conversation-list change
        // arrives to trigger the check above.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!telephonyService.hasActiveConversations()) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }, 15000)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending 15-second check so it cannot run after the service is destroyed.
        handler.removeCallbacksAndMessages(null)
        telephonyService.removeConversationListener(this)
        EventBus.getDefault().unregister(this)
        Logger.info(LoggerModule.JABBER,
            this,
            "onDestroy",
            "callInProgressService destroy")
    }

    @Subscribe
    fun onEvent(event: StateEvent) {
        updateForegroundService(false)
    }
}
