/*
 * Receives Firebase Cloud Messaging callbacks and hands push data to an FcmMessageHandler. A
 * message with an empty data map is logged and then dropped. Any other message records the push
 * time, holds device wake locks and passes its data on, and for call pushes on devices below
 * Android S it also starts CallInProgressService. Token refreshes go to PushTokenManager on the
 * main thread.
 */
package com.cisco.jabber.service.fcm

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import app.compat.SdkLevels
import app.services.DeviceWakeLocks
import com.cisco.jabber.app.CallInProgressService
import com.cisco.jabber.utils.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Service to receive push notifications from Firebase Cloud Messaging
 */
class JabberFirebaseMessagingService : FirebaseMessagingService() {

    private val messageProcessor = FcmMessageHandler()

    override fun onCreate() {
        super.onCreate()
        Logger.log(Logger.LoggerModule.JABBER,this, "onCreate", "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log(Logger.LoggerModule.JABBER, this, "onDestroy", "Firebase messaging service destoried")
    }

    override fun onDeletedMessages() {
        Logger.log(Logger.LoggerModule.JABBER, this, "onDeletedMessages", "pushed message deleted from fcm")
    }

    @SuppressLint("ImplicitSamInstance")
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Posting through the shared main-looper handler makes PushTokenManager receive the token
        // on the main thread, not on the thread that delivered this callback.
        mainHandler.post{ updatePushToken(token) }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Logger.log(Logger.LoggerModule.JABBER,this, "onMessageReceived", "messageId: ${remoteMessage.messageId} data: ${remoteMessage.data} notification: ${remoteMessage.notification} rawData: ${remoteMessage.rawData}")

        val messageData = remoteMessage.data
        // Notification-only messages carry no data and stop here, before any wake lock is taken.
        if (messageData.isEmpty()) {
            return
        }

        PushTokenManager.logPushTime("onMessageReceived")

        // The locks are taken before processing and scheduled for release, so the device stays
        // awake while the handler works.
        DeviceWakeLocks.apply {
            acquireLocks()
            releaseLocksAfter(20)
        }

        messageProcessor.onMessageReceived(messageData)

        // Runs after the handler has seen the message, and only call pushes on versions below S
        // start CallInProgressService.
        if (FcmMessageHandler.isCucmCallPush(messageData) && !SdkLevels.isAtLeastS) {
            CallInProgressService.start(this)
        }
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun updatePushToken(token: String) {
            PushTokenManager.getInstance().updatePushToken(token)
        }
    }

}
