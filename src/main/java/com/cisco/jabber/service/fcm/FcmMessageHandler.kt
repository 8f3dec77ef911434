/*
 * Queues incoming FCM push payloads and hands them to PushTokenManager once the service lifecycle
 * can process them. onMessageReceived sends telemetry for call pushes and enqueues the payload. It
 * then either drains the queue at once, when the lifecycle is ready, or starts a background
 * sign-in that registers two lifecycle listeners. When the user is authenticated, or when the
 * primary service signs in outside Spark messaging mode, a listener posts to the main looper,
 * unregisters itself and drains the queue. The pending queue is only read and written inside
 * blocks posted to mainHandler.
 */
package com.cisco.jabber.service.fcm

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyUIStatisticsEventType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.lifecycle.LifeCycleManager
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import java.util.LinkedList

class FcmMessageHandler {
    companion object {

        /**
         * A payload counts as a call push only when its tracking-ID entry starts with "CUCMCallP";
         * if the key is missing, the safe call yields null and the elvis operator returns false.
         */
        fun isCucmCallPush(pushData: Map<String, String>): Boolean {
            return  pushData.get("Cisco-Tracking-ID")?.startsWith("CUCMCallP") ?: false
        }
    }

    /**
     * Bound to the main looper; every received payload and every lifecycle callback that touches
     * the queue is posted here, so queue work runs on one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Save message body that we received from FCM.
    private val pendingMessages = LinkedList<Map<String, String>>()
    /**
     * Set by startJabberSignIn and cleared when the primary service signs in; while it is true,
     * further pushes are only queued and do not start sign-in again.
     */
    private var signInStarted = false

    /**
     * Registered only by startJabberSignIn; on sign-in it clears the flag and, unless Spark
     * messaging mode is on, drains the queue on the main thread.
     */
    private val signInCallback = object : LifeCycleManager.PrimaryServiceListener {
        override fun onPrimaryServiceSignedOut() { }

        @SuppressLint("ImplicitSamInstance")
        override fun onPrimaryServiceSignedIn() {
            PushTokenManager.logPushTime("onPrimaryServiceSignedIn")
            Logger.debug(
                Logger.LoggerModule.JABBER_PERFORMANCE, this, "onPrimaryServiceSignedIn",
                "FcmMessageHandler::onPrimaryServiceSignedIn(ms):${System.currentTimeMillis() -
                        JabberApplication.startTimeMillis}"
            )
            // Cleared before the mode check, so the flag is reset even when the Spark messaging
            // branch returns early.
            signInStarted = false

            when {
                // In Spark messaging mode this listener stays registered and the queue is left for
                // lifecycleCallback, or a later push arriving in the ready state, to drain.
                JcfServiceManager.getInstance().systemServiceManager.systemServiceFacade.isSparkMessagingMode -> return
                else -> mainHandler.post {
                    Logger.debug(
                        Logger.LoggerModule.JABBER_PERFORMANCE, this, "run()",
                        " first time to handle fcm message after signed in"
                    )
                    removeSignInCallback()

                    // The mode is read again inside the posted block because it can change between
                    // the callback and the moment the block runs.
                    when {
                        JcfServiceManager.getInstance().systemServiceManager.systemServiceFacade
                            .isSparkMessagingMode -> return@post
                        else -> processPendingMessages()
                    }
                }
            }
        }
    }

    /**
     * Second listener from startJabberSignIn; onUserAuthenticated drains the queue whatever the
     * messaging mode, after unregistering itself.
     */
    private val lifecycleCallback = object : LifeCycleManager.ServiceReadyListener {
        @SuppressLint("ImplicitSamInstance")
        override fun onUserAuthenticated() {
            Logger.debug(
                Logger.LoggerModule.JABBER, this, "onUserAuthenticated",
                "FcmMessageHandler::onUserAuthenticated(ms):${System.currentTimeMillis() -
                        JabberApplication.startTimeMillis}"
            )
            mainHandler.post {
                // If signInCallback already emptied the queue, processPendingMessages still logs
                // and may wake the app, but its loop finds nothing to process.
                removeLifecycleCallback()
                processPendingMessages()
            }
        }

        override fun onServiceReady() {
            Logger.debug(
                Logger.LoggerModule.JABBER, this, "onSCFServiceReady",
                "FcmMessageHandler::onSCFServiceReady(ms):${System.currentTimeMillis() -
                        JabberApplication.startTimeMillis}"
            )
        }
    }

    /**
     * Looked up again on each access instead of being cached in a field.
     */
    private val lifeCycle: LifeCycleManager
        get() = JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager

    @Suppress("NestedBlockDepth")
    private fun processPendingMessages() {
        PushTokenManager.logPushTime("handleFcmMessage")
        Logger.debug(
            Logger.LoggerModule.JABBER, this, "handleFcmMessage",
            "JabberFirebaseMessagingService:handleFcmMessage() entry. " +
                    "message count: ${pendingMessages.size}"
        )

        // Read once before the loop, so every message in one drain is routed with the same mode.
        val isSparkMessagingMode =
            JcfServiceManager.getInstance().systemServiceManager.systemServiceFacade.isSparkMessagingMode
        val telephonyController = JcfServiceManager.getInstance().telephonyServiceManager.telephonyController
        // A background wake-up is requested only when the app is not active and the telephony
        // controller has no local conversations.
        if (!JabberUtils.isJabberActive() && !telephonyController.hasLocalConversations()) {
            JcfServiceManager.getInstance().systemMonitorServiceManager.delegate.wakeUpInBackground()
        }

        while (pendingMessages.isNotEmpty()) {
            // poll returns null only on an empty queue, which the loop condition already rules
            // out.
            val pushedMessage = pendingMessages.poll() ?: continue
            Logger.debug(
                Logger.LoggerModule.JABBER, this, "handleFcmMessage",
                "Message body: $pushedMessage"
            )

            // Push messages are only handled while Jabber is in the background.
            if (!JabberUtils.isJabberActive()) {
                // Routing order: call pushes first, then Spark messaging payloads keyed by "d",
                // "u" and "h", and otherwise the "body" entry goes to the IM path. For example, a
                // call push still takes the call branch in Spark mode.
                when {
                    isCucmCallPush(pushedMessage) -> {
                        // The access token is refreshed before the call payload is handed to
                        // PushTokenManager.
                        lifeCycle.refreshAccessToken()
                        PushTokenManager.getInstance().processPushedCallMessage(pushedMessage["body"])
                    }
                    isSparkMessagingMode -> {
                        val activity = pushedMessage["d"] ?: ""
                        val activityUrl = pushedMessage["u"] ?: ""
                        val headers = pushedMessage["h"] ?: ""
                        when {
                            // A Spark payload with neither an activity nor a URL is dropped even
                            // when it has headers; continue moves on to the next queued message.
                            activity.isEmpty() && activityUrl.isEmpty() -> {
                                Logger.debug(
                                    Logger.LoggerModule.JABBER, this, "handleFcmMessage",
                                    "ignore this push message."
                                )
                                continue
                            }
                            else -> PushTokenManager.getInstance().processPushedTeamsMessage(
                                activity, activityUrl, headers
                            )
                        }
                    }
                    else -> PushTokenManager.getInstance().processPushedImMessage(pushedMessage["body"])
                }
            } else {
                // A message that arrives while the app is active is already removed from the
                // queue, so it is discarded, not kept for later.
                Logger.debug(
                    Logger.LoggerModule.JABBER, this@FcmMessageHandler, "handleFcmMessage",
                    "Jabber is not in background, ignore the push message."
                )
            }
        }
    }

    /**
     * Entry point for each FCM payload; all of its work runs in a main-thread post, in the same
     * order as the messages were received.
     */
    @SuppressLint("ImplicitSamInstance")
    fun onMessageReceived(pushedMessage: Map<String, String>) {
        mainHandler.post {
            // Call-push telemetry and the tracking ID are recorded as soon as the payload arrives,
            // before any processing or sign-in.
            if (isCucmCallPush(pushedMessage)) {
                JcfServiceManager.getInstance().telephonyServiceManager.voicePushTelemetry
                    .sendVoicePushTelemetry(TelephonyUIStatisticsEventType.UIReceiveVoicePush)
                JcfServiceManager.getInstance().telephonyServiceManager.voicePushTelemetry
                    .updateVoicePushTrackingId(pushedMessage["Cisco-Tracking-ID"] ?: "")
            }
            pendingMessages.offer(pushedMessage)

            // When the lifecycle is not ready, the inner when yields true only if no sign-in is
            // under way, the user is not signed in and did not sign out manually. Otherwise the
            // message just stays queued; for example, a second push during sign-in waits for the
            // listeners.
            when {
                // Handle PN if lifecycle is ready.
                lifeCycle.isReadyToUse -> processPendingMessages()
                // Start sign-in in background if not signed in or signing in,
                // unless the user signed out manually.
                when {
                    signInStarted -> false
                    lifeCycle.isSignedIn -> false
                    JcfServiceManager.getInstance().configManager.settingsDelegate.isManualSignOut -> false
                    else -> true
                } -> startJabberSignIn()
                else -> Logger.debug(
                    Logger.LoggerModule.JABBER, this@FcmMessageHandler,
                    "onMessageReceived", "do nothing if manual sign out", ""
                )
            }
        }
    }

    /**
     * Both listeners are registered before the lifecycle may be started, so callbacks raised by
     * that start reach them.
     */
    private fun startJabberSignIn() {
        PushTokenManager.logPushTime("startJabberSignIn")
        lifeCycle.addPrimaryServiceListener(signInCallback)
        lifeCycle.addServiceReadyListener(lifecycleCallback)
        Logger.debug(Logger.LoggerModule.JABBER, this@FcmMessageHandler, "startJabberSignIn",
                "onStart", "")
        val lifeCycleManager = lifeCycle
        // The lifecycle is started only with stored credentials in the signed-out state; otherwise
        // only the listeners are added, and signInStarted is still set.
        if (lifeCycleManager.credentials != null && lifeCycleManager.isSignedOut) {
            Logger.debug(Logger.LoggerModule.JABBER,
                    this@FcmMessageHandler, "FcmSignInService", "do start", "")
            lifeCycleManager.startLifeCycle(true)
        }
        signInStarted = true
    }

    private fun removeSignInCallback() {
        lifeCycle.removePrimaryServiceListener(signInCallback)
    }

    private fun removeLifecycleCallback() {
        lifeCycle.removeServiceReadyListener(lifecycleCallback)
    }
}
