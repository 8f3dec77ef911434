/*
 * Registers the device's FCM token with the IM conversation service and the telephony service, and
 * passes received push payloads on to them. Construction wires it to the conversation service, the
 * telephony connection listener, the lifecycle listeners and the system service listener. Token
 * updates then come from service-ready, sign-in, phone-connected events and explicit
 * updatePushToken calls. The IM token goes either to the IM push API together with the Firebase
 * installation ID or, in Spark messaging mode, into an extra WDM payload. The voice token is set
 * only when voice push is enabled, and isPushSupported and voicePushTokenSet gate these paths.
 */
package com.cisco.jabber.service.fcm

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService
import com.cisco.jabber.jcf.impresenceservicesmodule.PushChannel
import com.cisco.jabber.jcf.servicefactory.SFHelper
import com.cisco.jabber.jcf.telephonyservicemodule.ChannelType
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyUIStatisticsEventType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.lifecycle.LifeCycleManager
import com.cisco.jabber.service.lifecycle.SystemServiceManager
import com.cisco.jabber.utils.DateTimeUtil
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import app.telephony2.DeviceConnectionListener

class PushTokenManager : SystemServiceManager.SystemServiceListener,
    LifeCycleManager.PrimaryServiceListener, LifeCycleManager.ServiceReadyListener,
    DeviceConnectionListener {

    /**
     * Becomes true once a voice token is handed to telephony and false after deletion;
     * updatePushToken refreshes the voice token only while it is true.
     */
    private var voicePushTokenSet: Boolean = false
    private val imConversationService: InstantMessageConversationService =
        SFHelper.getIMConversationService()
    private val telephonyService = SFHelper.getTelephonyService()
    /**
     * Receives conversation-service callbacks once registerConversationService hooks it up during
     * init.
     */
    private var serviceObserver = ImPushReceiver()
    /**
     * Starts true and is set back to true on sign-out; checkFcmServiceReachable recomputes it at
     * each primary-service sign-in.
     */
    private var isPushSupported: Boolean = true

    companion object {
        private val pushChannel: PushChannel = PushChannel.FCM
        private val channelType: ChannelType = ChannelType.FCMProd

        @JvmStatic
        fun getInstance(): PushTokenManager {
            return JcfServiceManager.getInstance().fcmPushModule.fcmPushDelegate
        }

        @JvmStatic
        fun logPushTime(method: String) {
            Logger.debug(
                Logger.LoggerModule.JABBER, this, method,
                "Push time: ${DateTimeUtil.getCurrentTime()}"
            )
        }
    }

    /**
     * Picks the IM registration path by messaging mode. In Spark mode the token is applied only
     * once the SCF service is ready; onServiceReady calls updateImPushToken again, which covers
     * the not-ready case.
     */
    private fun applyImPushToken(token: String) {
        val isSparkMessagingMode =
            JcfServiceManager.getInstance().systemServiceManager.systemServiceFacade.isSparkMessagingMode
        val isSCFServiceReady = JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager.isServiceReady
        Logger.debug(
            Logger.LoggerModule.IM, this@PushTokenManager, "setToke4IMPush",
            "isSparkMessagingMode:$isSparkMessagingMode, isSCFServiceReady:$isSCFServiceReady"
        )

        when (!isSparkMessagingMode) {
            true -> pushImToken(token)
            else -> if (isSCFServiceReady) {
                // setTeamsPushPayload depends on SCF service.
                setTeamsPushPayload(token)
            }
        }
    }

    /**
     * The token reaches telephony only when it is non-empty, push is allowed and the capabilities
     * report voice push; only then is voicePushTokenSet raised.
     */
    private fun applyVoicePushToken(token: String?) {
        val isVoicePushEnabled = telephonyService.capabilities.voicePushEnabled
        Logger.debug(
            Logger.LoggerModule.IM, this, "setToken4VoicePush",
            "Token:$token, isVoicePushEnabled:$isVoicePushEnabled"
        )
        when {
            token.isNullOrEmpty() -> return
            !isPushAllowed() -> return
            isVoicePushEnabled -> {
                telephonyService.setVoicePushDeviceTokenV2(token, "", channelType, "jabber", "V2", "")
                voicePushTokenSet = true
            }
        }
    }

    /**
     * An empty token, the default, means the current token is fetched asynchronously from
     * FirebaseMessaging and applied in the completion listener, so callers return before
     * registration. A failed fetch is only logged.
     */
    private fun updateImPushToken(token: String = "") {
        if (token.isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
                when {
                    task.isSuccessful -> {
                        val tokenId = task.result
                        Logger.warn(
                            Logger.LoggerModule.IM, this@PushTokenManager, "updateToken4IMPush",
                            "get token success: $tokenId"
                        )
                        applyImPushToken(tokenId as String)
                    }
                    else -> Logger.warn(
                        Logger.LoggerModule.IM, this@PushTokenManager,
                        "updateToken4IMPush", "get token failed: ${task.exception}"
                    )
                }
            }
        } else {
            applyImPushToken(token)
        }
    }

    /**
     * Same fetch-or-use pattern as updateImPushToken, ending in applyVoicePushToken.
     */
    private fun updateVoicePushToken(token: String = "") {
        if (token.isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
                when {
                    task.isSuccessful -> {
                        val tokenId = task.result
                        Logger.warn(
                            Logger.LoggerModule.IM, this@PushTokenManager, "updateToken4VoicePush",
                            "get token success: $tokenId"
                        )
                        applyVoicePushToken(tokenId as String)
                    }
                    else -> Logger.warn(
                        Logger.LoggerModule.IM, this@PushTokenManager,
                        "updateToken4VoicePush", "get token failed: ${task.exception}"
                    )
                }
            }
        } else {
            applyVoicePushToken(token)
        }
    }

    /**
     * Both the configured FCM push flag and the device reachability result must be true.
     */
    private fun isPushAllowed(): Boolean =
        JcfServiceManager.getInstance().configManager.imDelegate.isFcmPushNotificationEnabled && isPushSupported

    /**
     * The conversation observer and telephony connection listener are registered first, then the
     * lifecycle and system service listeners.
     */
    init {
        initialize()
        registerCallbacks()

        val lifeCycleManager = JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager
        lifeCycleManager.addPrimaryServiceListener(this)
        lifeCycleManager.addServiceReadyListener(this)
        JcfServiceManager.getInstance().systemServiceManager.addSystemServiceListener(this)
    }

    private fun initialize() {
        registerConversationService()
    }

    private fun registerConversationService() {
        serviceObserver.registerCallbacks(imConversationService)
    }

    private fun registerCallbacks() {
        JcfServiceManager.getInstance().telephonyServiceManager.telephonyController.addConnectionListener(this)
    }

    /**
     * Deletes the telephony token whether or not voicePushTokenSet is true; the flag is only
     * logged before it is cleared.
     */
    private fun removeVoicePushToken() {
        Logger.debug(
            Logger.LoggerModule.IM, this, "removeToken4VoicePush",
            "isVoicePushTokenAlreadySet:$voicePushTokenSet"
        )
        telephonyService.deleteVoicePushDeviceToken()
        voicePushTokenSet = false
    }

    /**
     * A null or empty token returns at once without fetching the installation ID.
     */
    private fun setTeamsPushPayload(token: String?) {
        Logger.debug(
            Logger.LoggerModule.IM, this, "setPushPayload4Teams",
            "Token: $token"
        )
        val pushToken = when {
            token.isNullOrEmpty() -> return
            else -> token
        }

        FirebaseInstallations.getInstance().getId().addOnCompleteListener { task ->
            when {
                task.isSuccessful -> {
                    // Extra WDM payload carrying the push token and the installation id.
                    val wdmPayloadFormat = "{\"gcmRegistrationId\": \"$pushToken\", " +
                            "\"androidApid\": \"${task.result}\"}"
                    // The JSON is built by string interpolation, with the push token under
                    // gcmRegistrationId and the installation ID under androidApid; it is set only
                    // after the ID fetch succeeds.
                    imConversationService.SetTeamsExtraWdmPayload(wdmPayloadFormat)
                }
                else -> Logger.debug(
                    Logger.LoggerModule.IM, this@PushTokenManager,
                    "setPushPayload4Teams", "Token:$token, get fcmId failed: ${task.exception}"
                )
            }
        }
    }

    /**
     * Requires a non-empty token and isPushAllowed. Then, in the installation-ID listener, the
     * token, the channel and the device ID are set in that order; if the ID fetch fails, none of
     * them is set.
     */
    private fun pushImToken(token: String?) {
        Logger.debug(
            Logger.LoggerModule.IM, this@PushTokenManager,
            "setPushToken4IMService", "Token:$token, Channel:$pushChannel, isPushEnabled:" +
                    "${isPushAllowed()}"
        )
        when {
            token.isNullOrEmpty() -> return
            !isPushAllowed() -> return
            else -> FirebaseInstallations.getInstance().getId().addOnCompleteListener { task ->
                when {
                    task.isSuccessful -> {
                        Logger.debug(
                            Logger.LoggerModule.IM, this@PushTokenManager,
                            "setPushToken4IMService", " DeviceId:${task.result}"
                        )
                        imConversationService.SetPushServiceToken(token)
                        imConversationService.SetPushServiceChannel(pushChannel)
                        imConversationService.SetPushServiceDeviceID(task.result as String)
                    }
                    else -> Logger.warn(
                        Logger.LoggerModule.IM, this@PushTokenManager, "setPushToken4IMService",
                        "get deviceId failed: ${task.exception}"
                    )
                }
            }
        }
    }

    override fun onConnectionFailed(connectionFailureReason: TelephonyDeviceConnectionFailureReason) {
        Logger.debug(
            Logger.LoggerModule.IM, this@PushTokenManager, "onConnectionFailureReasonChanged",
            "telephony connection failure reason: $connectionFailureReason"
        )
        // These two reasons return before any telemetry is sent.
        if (connectionFailureReason == TelephonyDeviceConnectionFailureReason.None
            || connectionFailureReason == TelephonyDeviceConnectionFailureReason.Registering) {
            // These states are not reported as connection failures.
            return
        }

        // Only RegisteredElsewhere removes the voice token; every other remaining reason just
        // sends failure telemetry.
        if (connectionFailureReason == TelephonyDeviceConnectionFailureReason.RegisteredElsewhere) {
            removeVoicePushToken()
        }

        JcfServiceManager.getInstance().telephonyServiceManager.voicePushTelemetry
            .sendVoicePushTelemetry(TelephonyUIStatisticsEventType.UICUCMConnectFailure)
    }

    /**
     * A null token clears the IM token to an empty string and deletes the voice token. A non-null
     * token always updates the IM token but updates the voice token only if one was already set;
     * the first voice registration happens when the phone connects.
     */
    fun updatePushToken(token: String?) {
        when {
            token == null -> {
                Logger.debug(
                    Logger.LoggerModule.IM, this, "updateToken4Push",
                    "push token is invalid."
                )
                imConversationService.SetPushServiceToken("")
                removeVoicePushToken()
            }
            else -> {
                updateImPushToken(token)
                if (voicePushTokenSet) {
                    updateVoicePushToken(token)
                }
            }
        }
    }

    /**
     * Re-runs IM registration with a freshly fetched token once the service is ready, which is
     * when the Spark messaging path in applyImPushToken can proceed.
     */
    override fun onServiceReady() {
        updateImPushToken()
    }

    override fun onPrimaryServiceSignedOut() {
        // Reset the push status after sign out.
        Logger.debug(
            Logger.LoggerModule.IM, this@PushTokenManager, "onPrimaryServiceSignedOut",
            "remove voice push token"
        )
        // Restores the default so the next sign-in recomputes reachability from scratch.
        isPushSupported = true
    }

    /**
     * The voice token is deleted here, before sign-out completes; onPrimaryServiceSignedOut only
     * resets the support flag.
     */
    override fun onPrepareSignOut() {
        Logger.debug(
            Logger.LoggerModule.IM, this@PushTokenManager, "onPrepareSignOut",
            "remove voice push token before sign out"
        )
        removeVoicePushToken()
    }

    // Push is supported only when Google services are available and the device is not in China.
    fun checkFcmServiceReachable() {
        // The result feeds isPushAllowed, so it gates every later token registration and the
        // wake-up decision.
        isPushSupported = JabberUtils.isGoogleServiceAvailable() && !JabberUtils.isChinaLocale()
        Logger.debug(
            Logger.LoggerModule.JABBER, this, "checkIsFCMServiceReachable",
            "isGoogleServiceAvailabel = ${JabberUtils.isGoogleServiceAvailable()}, isInChina = ${JabberUtils.isChinaLocale()}"
        )
    }

    /**
     * True only when push is allowed and the conversation service also reports IM push as enabled.
     */
    fun isImPushEnabled(): Boolean {
        val isIMPushEnabled = imConversationService.IsPushEnabled()
        Logger.info(
            Logger.LoggerModule.JABBER, this, "isImPushEnabled",
            "isPushEnabled = ${isPushAllowed()}, isIMPushEnabled = $isIMPushEnabled"
        )
        return isPushAllowed() && isIMPushEnabled
    }

    /**
     * Reachability is recomputed before the token update, so the isPushAllowed check inside
     * pushImToken sees the current value.
     */
    override fun onPrimaryServiceSignedIn() {
        checkFcmServiceReachable()

        Logger.debug(
            Logger.LoggerModule.IM, this, "onPrimaryServiceSignedIn",
            "update token for IM when sign in"
        )
        updateImPushToken()
    }

    fun isVoicePushEnabled(): Boolean {
        val isVoicePushEnabled = telephonyService.capabilities.voicePushEnabled
        return isPushAllowed() && isVoicePushEnabled
    }

    // Decides from the push and service settings whether the app still needs to wake up in the background.
    fun isNeedWakeUpInBackground(): Boolean {
        // When push is disallowed, a wake-up is needed without checking any other setting.
        if (!isPushAllowed()) {
            Logger.info(
                Logger.LoggerModule.JABBER, this, "isNeedWakeUpInBackground",
                "Android Push is disabled by config."
            )
            return true
        }

        val isVoicePushEnabled = telephonyService.capabilities.voicePushEnabled
        val isPhoneEnabled = JcfServiceManager.getInstance().configManager.phoneConfigDelegate.isTelephonyEnabled
        val userConfiguration = JcfServiceManager.getInstance().configManager.imDelegate
        val isIMPushEnabled = imConversationService.IsPushEnabled()
        val isImEnabled = (userConfiguration.isWebExServer || userConfiguration.isCupServer)
                && userConfiguration.isImEnabled
        val isPhoneOnly = JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager.isPhoneMode

        Logger.info(
            Logger.LoggerModule.JABBER, this, "isNeedWakeUpInBackground",
            "isVoicePushEnabled:$isVoicePushEnabled, isIMPushEnabled:$isIMPushEnabled, " +
                    "isPhoneEnabled:$isPhoneEnabled, isImEnabled:$isImEnabled, isPhoneOnly:$isPhoneOnly"
        )
        return (!isVoicePushEnabled || !isIMPushEnabled) &&
                (!isVoicePushEnabled || (!isPhoneOnly && isImEnabled)) &&
                (!isIMPushEnabled || isPhoneEnabled)
    }

    /**
     * A null or empty payload returns right after the timing log; otherwise it is handed to the
     * telephony service unchanged.
     */
    fun processPushedCallMessage(pushedMessage: String?) {
        logPushTime("processPushedMessage4Call")
        when {
            pushedMessage == null -> return
            pushedMessage.isEmpty() -> return
        }

        Logger.debug(Logger.LoggerModule.IM, this, "processPushedMessage4Call",
                "process Pushed Message by JCC")
        telephonyService.processVoicePushMessage(pushedMessage)
    }

    /**
     * The body goes to ProcessPushNotification; a false result is only logged, with no retry.
     */
    fun processPushedImMessage(pushedMessage: String?) {
        logPushTime("processPushedMessage4IM")
        when {
            pushedMessage == null -> return
            pushedMessage.isEmpty() -> return
        }

        val isSuccess = imConversationService.ProcessPushNotification(pushedMessage)
        Logger.debug(Logger.LoggerModule.IM, this, "processPushedMessage",
                "process Pushed Message by JMP, isSuccess: $isSuccess")
        if (!isSuccess) {
            Logger.debug(Logger.LoggerModule.IM, this, "processPushedMessage",
                    "Failed to decrypt IM Push Message: $pushedMessage")
        }
    }

    // Process push for Teams messaging.
    fun processPushedTeamsMessage(activity: String, activityUrl: String, headers: String) {
        // No emptiness check here, since FcmMessageHandler already drops payloads with an empty
        // activity and URL; this uses the three-argument ProcessPushNotification.
        logPushTime("processPushedMessage4Teams")
        val isSuccess = imConversationService.ProcessPushNotification(activity, activityUrl, headers)
        Logger.debug(Logger.LoggerModule.IM, this, "processPushedMessage4Teams",
                "process Pushed Message by JMP, isSuccess: $isSuccess")
        if(!isSuccess) {
            Logger.debug(
                Logger.LoggerModule.IM, this, "processPushedMessage4Teams",
                "Failed to decrypt IM Push Message: activity: $activity, " +
                        "activityUrl:$activityUrl, headers: $headers"
            )
        }
    }

    override fun onConnectionStatusChanged2(connectionStatus: TelephonyDeviceConnectionStatus) {
        Logger.debug(
            Logger.LoggerModule.IM, this, "onConnectionStatusChanged",
            "telephony connection status: $connectionStatus"
        )
        when (connectionStatus) {
            // Each Connected status fetches a fresh token and applies it, which is where
            // voicePushTokenSet first becomes true. The connected telemetry is sent right after
            // the fetch starts, before the token is applied.
            TelephonyDeviceConnectionStatus.Connected -> {
                logPushTime("phoneServiceConnected")
                // Refresh the voice push token once the phone service is connected.
                updateVoicePushToken()
                JcfServiceManager.getInstance().telephonyServiceManager.voicePushTelemetry
                    .sendVoicePushTelemetry(TelephonyUIStatisticsEventType.UICUCMConnected)
            }
            else -> {}
        }
    }

    /**
     * Left empty; token work happens in onServiceReady and onPrimaryServiceSignedIn instead.
     */
    override fun onUserAuthenticated() { }
}
