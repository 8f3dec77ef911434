/*
 * Keeps the signed-in session alive in the background as an Android service. onCreate registers
 * one broadcast receiver, an event-bus subscriber, presence and telephony listeners and, when push
 * wake-up is on, a whitespace-ping callback; onDestroy undoes each of them. System broadcasts and
 * the app's own alarms all pass through that receiver, which hands them to handlers for periodic
 * CPU wake-ups, VPN state changes, auto sign-out, screen and visibility changes and wearable
 * requests. Foreground and background transitions switch auto-away and presence updates, pause or
 * resume video, and arm or cancel an exact auto sign-out alarm. Wake and Wi-Fi locks are held only
 * for a bounded time and are released by a main-looper handler message.
 */
package com.cisco.jabber.app

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import app.compat.ActivityFinder
import app.compat.SdkLevels
import app.config.OnboardingPrefs
import app.lifecycle.DialogController
import app.notification.NotificationHelper
import app.init.WearableServiceManager
import app.presence3.EmptyPresenceServiceObserver
import app.services.DeviceWakeLocks
import app.telephony2.TelephonyServiceListener
import com.cisco.anyconnect.vpn.android.service.StateInfo
import com.cisco.anyconnect.vpn.jni.VPNState
import com.cisco.jabber.jcf.impresenceservicesmodule.WhitespacePingReceivedCallback
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.fcm.PushTokenManager
import com.cisco.jabber.service.lifecycle.IMPConnectionState
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate
import com.cisco.jabber.service.telephony.TelephonyController
import com.cisco.jabber.utils.DateTimeUtil
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import com.microsoft.intune.mam.client.app.MAMPendingIntent
import com.microsoft.intune.mam.client.app.MAMService
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// Background service that keeps the session alive: it holds wake and Wi-Fi locks,
// schedules wake-up and auto sign-out alarms and reacts to system broadcasts.
class JabberService : MAMService(), TelephonyServiceListener {

    companion object

    /**
     * Partial wake lock. acquireWakeLock creates it on first use, and releaseWakeLocks releases it
     * and sets it back to null when the handler's timeout message arrives.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Wake lock that also turns the screen on. It is taken only by wakeupFullCpu, for calls that
     * arrive while the app is inactive, and is released by the same handler timeout as wakeLock.
     */
    private var fullWakeLock: PowerManager.WakeLock? = null
    /**
     * Wi-Fi lock created with reference counting off, so a single release undoes any number of
     * acquires from repeated wake-ups.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Last visibility seen by updateForegroundState. It starts false, so the first call made while
     * the app is visible counts as a transition. handleAutoSignOut also reads it.
     */
    private var isForeground = false
    /**
     * Set only when registerWhitespacePing really registered the callback, so
     * unregisterWhitespacePing does not unregister a callback that was never added if the push
     * setting changed in between.
     */
    private var whitespacePingRegistered = false
    /**
     * Guards stopForeground so that it only runs after startForeground has been called.
     */
    private var foregroundStarted = false

    /**
     * Main-looper handler whose only job is to release the locks when the delayed wake-up timeout
     * message is delivered.
     */
    private val handler = ServiceHandler(this)
    /**
     * Resolved once, when the service is constructed. The same instance receives addObserver in
     * onCreate and removeObserver in onDestroy, so the two calls always pair up.
     */
    private var presenceDelegate: PresenceServiceDelegate =
        JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate()
    /**
     * Also resolved once at construction. This controller gets the conversation listener in
     * onCreate and loses it in onDestroy, and it is queried for local conversations and the
     * current call.
     */
    private var telephonyService: TelephonyController =
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()

    /**
     * Re-issues the ongoing notification whenever the current presence option changes. Through
     * updateOngoingNotification this also starts or stops foreground mode, depending on the push
     * flag.
     */
    private var presenceCallback = object : EmptyPresenceServiceObserver() {
        override fun OnCurrentPresenceOptionChanged() {
            super.OnCurrentPresenceOptionChanged()
            Logger.info(LoggerModule.JABBER, this, "OnCurrentPresenceOptionChanged", null)
            updateOngoingNotification()
        }
    }

    /**
     * Runs on a keepalive ping from the presence server. It does nothing unless push wake-up is
     * enabled. Otherwise it refreshes the meeting service, which only acts while the app is
     * active, and may reset telephony state.
     */
    private val whitespacePingCallback = object : WhitespacePingReceivedCallback {
        override fun OnWhitespacePingReceived() {
            Logger.info(
                LoggerModule.CPU_WAKEUP_ALARM,
                JabberService::class.java,
                "OnWhitespacePingReceived",
                "receive whitespace ping from IMP Server"
            )
            if (!isPushEnabled()) {
                Logger.info(
                    LoggerModule.JABBER,
                    JabberService::class.java,
                    "OnWhitespacePingReceived",
                    "no need to weak up in background"
                )
                return
            }
            refreshMeetingService()
            refreshPhoneServiceOnBackground()
        }
    }

    /**
     * Single receiver for every action added in registerActionReceiver. An action string must
     * appear both there and in this when, or it is never received or is silently ignored.
     */
    private val actionReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            val action = intent.action
            Logger.info(LoggerModule.JABBER, JabberService::class.java, "onReceive", "Broadcast Received: $action")
            when (action) {
                "com.cisco.jabber.service.wakeupcpu" -> handleWakeupAction(intent)
                "com.cisco.anyconnect.vpn.android.UPDATE_STATE" -> handleVpnStateUpdate(intent)
                "com.cisco.jabber.AutoSignOut" -> handleAutoSignOut()
                // Locale and accessibility-icon changes re-issue the ongoing notification through
                // updateOngoingNotification, so it is rebuilt from getDefaultOngoingNotification.
                Intent.ACTION_LOCALE_CHANGED -> updateOngoingNotification()
                "com.cisco.im.ACCESSIBILITY_ICON_CHANGED" ->
                    updateOngoingNotification()
                // Screen on/off, user-present and the app-active broadcast all re-check
                // visibility. Repeated broadcasts are harmless, because updateForegroundState
                // returns early when nothing changed.
                Intent.ACTION_SCREEN_ON -> updateForegroundState()
                Intent.ACTION_SCREEN_OFF -> updateForegroundState()
                Intent.ACTION_USER_PRESENT -> updateForegroundState()
                "com.cisco.jabber.active" -> updateForegroundState()
                "start_background_alarm" -> enterSuspendMode()
                "com.cisco.im.wearable.CHOOSENUMBER" ->
                    handleWearableChooseNumber(intent)
            }
        }
    }

    /**
     * Applies a foreground/background transition only when JabberUtils.isAppForeground differs
     * from the stored isForeground. Example: stored false, now true: auto-away off, presence
     * updates on, isForeground = true, then the foreground branch runs. The opposite change runs
     * the background branch once. Any further calls with the same visibility do nothing.
     */
    fun updateForegroundState() {
        val lifeCycleManager = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager()
        // When not signed in, or while signing out, the method only cancels the auto sign-out
        // alarm. isForeground is left unchanged, so the next signed-in call compares against the
        // old value.
        if (!lifeCycleManager.isSignedIn() || lifeCycleManager.isSigningOut()) {
            stopSessionExpiredTimer()
            return
        }

        val autoAwayDelegate = JcfServiceManager.getInstance().getPresenceService().getPresenceSubscription()
        val presenceDelegate = JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate()

        val wasForeground = isForeground
        val isCurrentForeground = JabberUtils.isAppForeground()
        Logger.info(
            LoggerModule.JABBER, this,
            "onActivityVisibilityChanged",
            "wasForeground: $wasForeground, isCurrentForeground: $isCurrentForeground"
        )

        if (isForeground == isCurrentForeground) {
            return
        }

        // These two switches are set oppositely: auto-away is on in the background, and presence
        // updates are on in the foreground.
        autoAwayDelegate.switchAutoAway(!isCurrentForeground)
        presenceDelegate.switchPresenceUpdates(isCurrentForeground)
        // isForeground is stored before the branches, so handlers that run later, such as
        // handleAutoSignOut, see the new state.
        isForeground = isCurrentForeground

        if (isForeground) {
            // Foreground path: tell the system monitor, cancel the sign-out alarm, refresh
            // meetings, restart video that pauseVideo stopped, and finally stop the background
            // timer.
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().enterForeground()
            stopSessionExpiredTimer()
            refreshMeetingService()
            resumeVideo()

            JcfServiceManager.getInstance().refreshForegroundState()
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().stopBackgroundTimer()
        } else {
            // Background path: tell the system monitor, arm the sign-out alarm, pause video and
            // mark the UI inactive.
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().enteringBackground()
            startSessionExpiredTimer()
            pauseVideo()
            JcfServiceManager.getInstance().getSystemServiceManager().setUiActive(false)

            // The background timer starts only when there is no local call and push wake-up is
            // off. With push on, the wake-up alarm and ping path keep the session instead.
            if (!telephonyService.hasLocalConversations() &&
                !PushTokenManager.getInstance().isNeedWakeUpInBackground()) {
                    JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().startBackgroundTimer()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.info(LoggerModule.JABBER, this, "onCreate", "JabberService start")
        // Call notifications left over from a previous process are cleared before any listener can
        // post new ones.
        NotificationHelper.cancelCallRelatedNotifications()

        // EventBus requires at least one @Subscribe method on the registered object; onEvent
        // provides it. onDestroy unregisters, so exactly one registration exists per service
        // instance.
        EventBus.getDefault().register(this)

        registerWhitespacePing()
        registerActionReceiver()
        // 600000 ms is ten minutes. handleWakeupAction re-arms the same delay each time it runs,
        // which turns this single exact alarm into a repeating chain.
        startAlarmCheck(600000)
        // Stores the current push flag in preferences, so that a later onMAMStartCommand can
        // decide whether to restart the lifecycle.
        saveWakeupConfig()
        presenceDelegate.addObserver(presenceCallback)
        telephonyService.addConversationListener(this)
        JcfServiceManager.getInstance().getSystemServiceManager().setJabberServiceRunning(true)

        Logger.info(LoggerModule.JABBER, this, "onCreate", "JabberService about to start foreground")
        // Foreground mode starts here only if the system service manager enables it. Later
        // presence or connection events may stop it again when push is off.
        if (JcfServiceManager.getInstance().getSystemServiceManager().isForegroundServiceEnabled()) {
            startForegroundNotification()
        }
        // Because isForeground starts false, this call only acts if the app is visible now. If it
        // is not, no transition happens, and the session alarm is not armed at creation.
        updateForegroundState()
    }

    /**
     * Every start command first tries to restart a signed-out lifecycle, then returns the base
     * class result unchanged.
     */
    override fun onMAMStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startLifecycleIfNeeded()
        return super.onMAMStartCommand(intent, flags, startId)
    }

    /**
     * Binding is not supported; clients can only start the service.
     */
    override fun onMAMBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Tears down in roughly the reverse order of onCreate, and also releases the Wi-Fi lock.
     * stopForegroundNotification still calls onForegroundServiceStopped even if foreground mode
     * never started.
     */
    override fun onDestroy() {
        Logger.info(LoggerModule.JABBER, this, "onDestroy", "JabberService stop")
        JcfServiceManager.getInstance().getSystemServiceManager().setJabberServiceRunning(false)
        EventBus.getDefault().unregister(this)
        unregisterWhitespacePing()
        unregisterActionReceiver()
        stopAlarmCheck()
        releaseWifiLock()
        telephonyService.removeConversationListener(this)
        presenceDelegate.removeObserver(presenceCallback)
        stopForegroundNotification()
        super.onDestroy()
    }

    /**
     * Runs on the main thread for each IMP connection state. Every state re-issues the
     * notification. Only CONNECTED while the app is inactive also repeats enteringBackground and
     * turns presence updates off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(connectionState: IMPConnectionState) {
        updateOngoingNotification()
        if (IMPConnectionState.CONNECTED == connectionState && !JabberUtils.isJabberActive()) {
            Logger.debug(
                LoggerModule.JABBER,
                this,
                "onEvent",
                "reconnected and in background, switch PresenceUpdate = false",
            )
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().enteringBackground()
            JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().setPresenceUpdate(false)
        }
    }

    // Telephony Service Listener implementations

    override fun onConnectionStatusChanged2(connectionStatus: TelephonyDeviceConnectionStatus) {
        // The notification is refreshed for device connection changes only in phone-only mode
        // while signed in.
        val isPhoneOnly = JcfServiceManager.getInstance().getLifeCycleManager().isPhoneMode()
        val isSignedIn = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()
        Logger.debug(
            LoggerModule.JABBER,
            this,
            "onConnectionStatusChanged()",
            "isPhoneOnly: $isPhoneOnly, isSignedIn: $isSignedIn",
        )
        if (isPhoneOnly && isSignedIn) {
            updateOngoingNotification()
        }
    }

    /**
     * Empty overrides required by TelephonyServiceListener; these events are not used here.
     */
    override fun onConnectionFailed(connectionFailureReason: TelephonyDeviceConnectionFailureReason) {}

    override fun onAuthenticationChanged(authState: TelephonyAuthenticationStatus) {}

    override fun onRegistrationChanged(registered: Boolean, conversationId: String) {}

    override fun onCapabilitiesChanged(voiceEnabled: Boolean, videoEnabled: Boolean) {}

    override fun onLineCountChanged(count: Int) {}

    /**
     * Any change to the conversation list re-checks whether the session alarm and background timer
     * should run.
     */
    override fun onConversationListChanged(
        added: TelephonyConversationVector,
        removed: TelephonyConversationVector,
    ) {
        handleTelephonyConversationChanged()
    }

    override fun onConversationsChanged(
        added: TelephonyConversationVector,
        removed: TelephonyConversationVector,
    ) {
        val tag = LoggerModule.CPU_WAKEUP_ALARM
        Logger.info(tag, this, "onAllConversationChanged", null)
        // Wakes the full CPU and screen for 5 seconds when the app is inactive and any added
        // conversation has a state other than RemInUse. 5 is inside the 1..599 range, so the
        // handler releases the lock after 5000 ms.
        if (!JabberUtils.isJabberActive() && hasActiveCall(added)) {
            // incoming call or outbound call when app is in background
            Logger.info(
                tag,
                this,
                "onAllConversationChanged",
                "wakeupFullCPU(5s) ${DateTimeUtil.getCurrentTime()} " +
                    "for call on background",
            )
            wakeupFullCpu(5)
        }
    }

    override fun onServiceReset() {}

    override fun onConversationRequestFailed(
        failureReason: TelephonyConversationRequestFailureReasonCode,
        conversationId: String,
    ) {}

    /**
     * Returns true at the first conversation whose call state is not RemInUse. An empty vector
     * gives false. size() is converted to Int for the range.
     */
    private fun hasActiveCall(conversations: TelephonyConversationVector): Boolean {
        for (index in 0 until conversations.size().toInt()) {
            if (VoiceCallState.RemInUse != conversations[index].getCallState()) {
                return true
            }
        }
        return false
    }

    /**
     * Reads the push flag from PushTokenManager on every call, so each caller sees the value
     * current at that moment.
     */
    private fun isPushEnabled() = PushTokenManager.getInstance().isNeedWakeUpInBackground()

    private fun handleTelephonyConversationChanged() {
        val tag = LoggerModule.JABBER
        Logger.info(tag, this, "performTelephonyConversationChanged", null)

        // A local conversation always cancels both the sign-out alarm and the background timer.
        if (telephonyService.hasLocalConversations()) {
            stopSessionExpiredTimer()
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().stopBackgroundTimer()
        } else if (!JabberUtils.isJabberActive() || !JabberUtils.isScreenOn2(this)) {
            startSessionExpiredTimer()
            if (!PushTokenManager.getInstance().isNeedWakeUpInBackground()) {
                JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().startBackgroundTimer()
            }
        }
    }

    /**
     * Reads the StateInfo extra with the typed getParcelableExtra on Tiramisu and later. Earlier
     * versions use the untyped call plus a type check. A missing or wrong-typed extra gives null,
     * and the method then does nothing.
     */
    private fun handleVpnEdgeReconnect(intent: Intent) {
        val stateInfo = if (SdkLevels.isAtLeastTiramisu) {
            intent.getParcelableExtra(
                "StateInfo",
                StateInfo::class.java
            )
        } else {
            intent.getParcelableExtra<Parcelable>(
                "StateInfo"
            ).let { parcel ->
                if (parcel is StateInfo) {
                    parcel
                } else {
                    null
                }
            }
        }
        stateInfo?.let {
            val vpnStatus: VPNState = it.getState()
            Logger.info(
                LoggerModule.IP_ADDR,
                this,
                "processVpnEdgeReconnect",
                "vpnStatus:" + vpnStatus + " start at:" + DateTimeUtil.getCurrentTime(),
            )
            // Only the settled CONNECTED and DISCONNECTED states trigger an edge reconnect and the
            // vpn-change broadcast; other states are just logged.
            if (vpnStatus == VPNState.CONNECTED || vpnStatus == VPNState.DISCONNECTED) {
                JcfServiceManager.getInstance().getSystemServiceManager().reconnectEdge()
                sendVpnChangeBroadcast(vpnStatus == VPNState.CONNECTED)
            }
            Logger.info(
                LoggerModule.IP_ADDR,
                this,
                "processVpnEdgeReconnect",
                "end at:" + DateTimeUtil.getCurrentTime(),
            )
        }
    }

    /**
     * Parses StateInfo the same way as the other VPN handlers and records its state in the IP_ADDR
     * log at start and end.
     */
    private fun handleVpnImReconnect(intent: Intent) {
        val stateInfo = if (SdkLevels.isAtLeastTiramisu) {
            intent.getParcelableExtra(
                "StateInfo",
                StateInfo::class.java
            )
        } else {
            intent.getParcelableExtra<Parcelable>(
                "StateInfo"
            ).let { parcel ->
                if (parcel is StateInfo) {
                    parcel
                } else {
                    null
                }
            }
        }
        stateInfo?.let {
            Logger.info(
                LoggerModule.IP_ADDR,
                this,
                "processVpnIMReconnect",
                "VPNStatus:" + it.getState() +
                    "  start at: " + DateTimeUtil.getCurrentTime(),
            )
            Logger.info(
                LoggerModule.IP_ADDR,
                this,
                "processVpnIMReconnect",
                "end at:" + DateTimeUtil.getCurrentTime() + " ",
            )
        }
    }

    /**
     * For a settled VPN state, stores whether the VPN is connected in the system monitor, then
     * reconnects voicemail, phone and meetings in that order.
     */
    private fun handleVpnUcvmReconnect(intent: Intent) {
        val stateInfo = if (SdkLevels.isAtLeastTiramisu) {
            intent.getParcelableExtra(
                "StateInfo",
                StateInfo::class.java
            )
        } else {
            intent.getParcelableExtra<Parcelable>(
                "StateInfo"
            ).let { parcel ->
                if (parcel is StateInfo) {
                    parcel
                } else {
                    null
                }
            }
        }
        stateInfo?.let {
            val vpnStatus: VPNState = it.getState()
            Logger.info(
                LoggerModule.IP_ADDR,
                this,
                "processVpnUCVMReconnect",
                "VPNStatus:" + vpnStatus + "  start at: " +
                    DateTimeUtil.getCurrentTime(),
            )
            if (vpnStatus == VPNState.CONNECTED || vpnStatus == VPNState.DISCONNECTED) {
                JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate()
                    .setVpnConnected(vpnStatus == VPNState.CONNECTED)
                val systemService = JcfServiceManager.getInstance().getSystemServiceManager()
                systemService.getVoicemailFeatureSet().doReconnect()
                systemService.getTelephonyFeatureSet().reconnectPhone()
                systemService.getMeetingFeatureSet().reconnect(true)
            }
            Logger.info(
                LoggerModule.IP_ADDR,
                this,
                "processVpnUCVMReconnect",
                "end at:" + DateTimeUtil.getCurrentTime() + " ",
            )
        }
    }

    // Schedules the auto sign-out alarm after the configured session expiry time.
    private fun startSessionExpiredTimer() {
        // A timeout of zero or less disables auto sign-out.
        val sessionData = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
        val expiredTime = sessionData.getForceLogoutTimeoutMillis()
        Logger.info(
            LoggerModule.JABBER,
            this,
            "startSessionExpiredTimer",
            "expiredTime:$expiredTime ms",
        )
        // The alarm is skipped during a local conversation. Example: with expiredTime 3600000 the
        // alarm fires one hour of elapsedRealtime later. That clock keeps counting through deep
        // sleep and ignores wall-clock changes.
        if (expiredTime > 0 && !telephonyService.hasLocalConversations()) {
            val nullableAlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            if (nullableAlarmManager != null) {
                val intent = Intent(
                    "com.cisco.jabber.AutoSignOut"
                ).setPackage("com.cisco.im.intune")
                // Request code 0, the action and the package match stopSessionExpiredTimer, so the
                // cancel there finds this same PendingIntent.
                val pendingIntent = MAMPendingIntent.getBroadcast(
                        this,
                        0,
                        intent,
                        IntentUtils.withMutabilityFlag(
                            true,
                            PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                val triggerTime = SystemClock.elapsedRealtime() + expiredTime
                ActivityFinder.setExactAlarm(
                    nullableAlarmManager,
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent,
                )
            }
            // The wall-clock start time is saved even when no AlarmManager was available.
            // clearSessionStart resets it to 0.
            recordSessionStart()
        }
    }

    /**
     * Handles start_background_alarm. It takes the device locks with a delayed release of 20, then
     * suspends the system monitor.
     */
    private fun enterSuspendMode() {
        Logger.info(LoggerModule.JABBER, this, "enterSuspendMode", null)
        DeviceWakeLocks.acquireLocks()
        DeviceWakeLocks.releaseLocksAfter(20)
        JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().suspend()
    }

    // Receivers & other handlers

    // Cancels the auto sign-out alarm and clears the recorded session start
    private fun stopSessionExpiredTimer() {
        // Runs on every foreground transition, local call or sign-out state, and also clears the
        // stored session start time.
        Logger.info(LoggerModule.JABBER, this, "stopSessionExpiredTimer", null)
        val nullableAlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (nullableAlarmManager != null) {
            val intent = Intent("com.cisco.jabber.AutoSignOut")
                .setPackage("com.cisco.im.intune")
            val pendingIntent = MAMPendingIntent.getBroadcast(
                this,
                0,
                intent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT),
            )
            nullableAlarmManager.cancel(pendingIntent)
        }
        clearSessionStart()
    }

    private fun recordSessionStart() {
        val sessionData = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
        sessionData.setStartSessionExpiredTime(System.currentTimeMillis())
    }

    private fun clearSessionStart() {
        val sessionData = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
        sessionData.setStartSessionExpiredTime(0)
    }

    // Releases the wake and Wi-Fi locks once the wake-up timeout message arrives.
    class ServiceHandler(service: JabberService) : Handler(Looper.getMainLooper()) {
        /**
         * A weak reference, so a delayed message still queued cannot keep a destroyed service
         * alive. The message's what value is not checked; any message releases both kinds of lock.
         */
        private val serviceRef = WeakReference(service)
        override fun handleMessage(msg: Message) {
            val service = serviceRef.get()
            service?.releaseWakeLocks()
            service?.releaseWifiLock()
        }
    }

    /**
     * Releases only a held lock, then drops the reference, so the next acquireWifiLock creates a
     * new lock.
     */
    private fun releaseWifiLock() {
        Logger.info(LoggerModule.JABBER, this, "releaseWifiLock", "jabber service releaseWifiLock")
        wifiLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        wifiLock = null
    }

    private fun acquireWifiLock() {
        Logger.info(
            LoggerModule.JABBER,
            this,
            "acquireWifiLock",
            "jabber service acquireWifiLock",
        )
        // The lock is created once and reused. Because it is not reference counted, repeated
        // acquire calls from successive wake-ups need only one release.
        if (wifiLock == null) {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wifi Lock created")
                wifiLock!!.setReferenceCounted(false)
            }
        }
        wifiLock?.acquire()
    }

    /**
     * Restarts video only for a current conversation that the call state manager marks for
     * restart. This pairs with the state pauseVideo saved.
     */
    private fun resumeVideo() {
        val tag = LoggerModule.JABBER
        val telephonyConversation = telephonyService.getCurrentConversationDelegate()
        if (telephonyConversation != null &&
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().shouldRestartVideo()
        ) {
            Logger.info(tag, this, "onActivityVisibilityChanged", "start video")
            telephonyConversation.startVideo()
        }
    }

    private fun pauseVideo() {
        val tag = LoggerModule.JABBER
        val telephonyConversation = telephonyService.getCurrentConversationDelegate()
        // Skipped when a saved video state already exists, so a repeated background transition
        // does not overwrite the first record. Otherwise it stores whether video was active and
        // stops it.
        if (telephonyConversation != null &&
            !JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().hasSavedVideoState()
        ) {
            val videoActive = telephonyConversation.isVideoActive()
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager()
                .setVideoPausedInBackground(videoActive)
            if (videoActive) {
                Logger.info(tag, this, "onActivityVisibilityChanged", "stop video")
                telephonyConversation.stopVideo()
            }
        }
    }

    private fun unregisterActionReceiver() {
        unregisterReceiver(actionReceiver)
    }

    /**
     * Uses RTC_WAKEUP on wall-clock time. FLAG_CANCEL_CURRENT cancels any existing wake-up
     * PendingIntent before a new one is made, so only the latest alarm can deliver.
     */
    private fun startAlarmCheck(timeOutInMS: Int) {
        val tag = LoggerModule.CPU_WAKEUP_ALARM
        Logger.info(
            tag,
            this,
            "startAlarmCheck",
            "startAlarmCheck: $timeOutInMS ms current: ${DateTimeUtil.getCurrentTime()}",
        )
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            val intent = Intent("com.cisco.jabber.service.wakeupcpu").setPackage("com.cisco.im.intune")
            val pendingIntent = MAMPendingIntent.getBroadcast(
                    this,
                    0,
                    intent,
                    IntentUtils.withMutabilityFlag(
                        true,
                        PendingIntent.FLAG_CANCEL_CURRENT,
                    ),
                )

            ActivityFinder.setExactAlarm(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + timeOutInMS,
                pendingIntent,
            )
        }
    }

    /**
     * Gets the matching PendingIntent (action, package and request code 0), cancels it, and
     * removes its alarm, which ends the ten-minute chain.
     */
    private fun stopAlarmCheck() {
        val tag = LoggerModule.CPU_WAKEUP_ALARM
        Logger.info(tag, this, "stopAlarmCheck", "stopped at: ${DateTimeUtil.getCurrentTime()}")
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            val intent = Intent("com.cisco.jabber.service.wakeupcpu").setPackage("com.cisco.im.intune")
            val pendingIntent = MAMPendingIntent.getBroadcast(
                    this,
                    0,
                    intent,
                    IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT),
                )
            pendingIntent.cancel()
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * Holds the partial wake lock and the Wi-Fi lock for a bounded time. Example: 10 gives 10000
     * ms; 0, a negative value or 600 and above falls back to 60000 ms.
     */
    private fun wakeupCpu(wakeupTimeOutSeconds: Int) {
        val tag = LoggerModule.CPU_WAKEUP_ALARM
        Logger.info(
            tag,
            this,
            "wakeupCPU",
            "inside wakeupCPU: ${DateTimeUtil.getCurrentTime()}",
        )
        acquireWakeLock()
        acquireWifiLock()
        val timeOutMs = if (wakeupTimeOutSeconds > 0 &&
            wakeupTimeOutSeconds < 600
        ) {
            wakeupTimeOutSeconds * 1000
        } else {
            60000
        }
        // Removing the pending message restarts the timeout from now, so an earlier message cannot
        // release the locks early. wakeupFullCpu uses the same message, so whichever runs last
        // sets the single release time for all locks.
        handler.removeMessages(524289)
        handler.sendMessageDelayed(
            handler.obtainMessage(
                524289
            ),
            timeOutMs.toLong(),
        )
    }

    /**
     * Same timeout rules as wakeupCpu, but takes the screen-on full wake lock and no Wi-Fi lock.
     */
    private fun wakeupFullCpu(wakeupTimeOutSeconds: Int) {
        val tag = LoggerModule.CPU_WAKEUP_ALARM
        Logger.info(
            tag,
            this,
            "wakeupFullCPU",
            "inside wakeupFullCPU ${DateTimeUtil.getCurrentTime()}",
        )
        acquireFullWakeLock()
        val timeOutMS = if (wakeupTimeOutSeconds > 0 &&
            wakeupTimeOutSeconds < 600
        ) {
            wakeupTimeOutSeconds * 1000
        } else {
            60000
        }
        handler.removeMessages(524289)
        handler.sendMessageDelayed(
            handler.obtainMessage(
                524289
            ),
            timeOutMS.toLong(),
        )
    }

    /**
     * Releases each lock only if it is held, then nulls both fields, so each wake-up creates fresh
     * locks.
     */
    private fun releaseWakeLocks() {
        val wl = wakeLock
        if (wl != null) {
            if (wl.isHeld) {
                Logger.info(
                    LoggerModule.CPU_WAKEUP_ALARM,
                    this,
                    "releaseWakeLock",
                    "jabber service releaseWakeLock",
                )
                wl.release()
            }
        }
        wakeLock = null

        if (fullWakeLock != null) {
            val fwl = fullWakeLock
            if (fwl != null) {
                if (fwl.isHeld) {
                    Logger.info(
                        LoggerModule.CPU_WAKEUP_ALARM,
                        this,
                        "releaseWakeLock",
                        "jabber service releaseFullWakeLock",
                    )
                    fwl.release()
                }
            }
        }
        fullWakeLock = null
    }

    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager?
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "JabberAndroid:JabberLock",
                )
            }
        }
        if (wakeLock?.isHeld == false) {
            wakeLock?.acquire()
            Logger.info(
                LoggerModule.JABBER,
                this,
                "acquireWakeLock",
                "wake lock acquired",
            )
        }
    }

    @SuppressLint("WakelockTimeout")
    private fun acquireFullWakeLock() {
        if (fullWakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager?
            if (pm != null) {
                fullWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "JabberAndroid:JabberLock",
                )
            }
        }
        if (fullWakeLock?.isHeld == false) {
            fullWakeLock?.acquire()
            Logger.info(
                LoggerModule.JABBER,
                this,
                "acquireFullWakeLock",
                "full wake lock acquired",
            )
        }
    }

    private fun saveWakeupConfig() {
        // the wake-up configuration is only saved while the user is signed in
        if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
            // Stored as the string "true" or "false", which getNeedWakeUpConfig parses back.
            val isPushEnabled = isPushEnabled()
            setNeedWakeUpForJabberServiceConfig(isPushEnabled)
        }
    }

    private fun setNeedWakeUpForJabberServiceConfig(enableWakeup: Boolean) {
        Logger.info(
            LoggerModule.JABBER,
            this,
            "setNeedWakeUpForJabberServiceConfig",
            "config = $enableWakeup",
        )
        OnboardingPrefs.getInstance().putString("need_wakeup_for_jabber_service", "$enableWakeup")
    }

    /**
     * A missing key defaults to "false". toBoolean gives true only for "true", ignoring case, so
     * any other stored text counts as false.
     */
    private fun getNeedWakeUpConfig(): Boolean {
        // get the wake up configuration and log it
        val isEnabled = OnboardingPrefs.getInstance().getString(
            "need_wakeup_for_jabber_service",
            "false",
        ).toBoolean()
        Logger.info(
            LoggerModule.JABBER,
            this,
            "getNeedWakeUpForJabberServiceConfig",
            "get wake up config = $isEnabled}",
        )
        return isEnabled
    }

    private fun startLifecycleIfNeeded() {
        val lifecycleManager = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager()
        Logger.info(
            LoggerModule.JABBER,
            this,
            "startLifecycleIfNeed",
            "lifecycle state: isSignedIn = ${lifecycleManager.isSignedIn()}, " +
                "isSignedOut = ${lifecycleManager.isSignedOut()}",
        )
        // Runs when either lifecycle flag reports signed out. startLifeCycle(true) is called only
        // if the wake-up flag saved during an earlier signed-in run was true.
        if (!lifecycleManager.isSignedIn() || lifecycleManager.isSignedOut()) {
            // only restart the lifecycle when the saved wake-up configuration asks for it
            if (getNeedWakeUpConfig()) {
                lifecycleManager.startLifeCycle(true)
            }
        }
    }

    /**
     * The second setPackage replaces the first, so the broadcast goes to this app's own package.
     * It carries the boolean extra vpn_change.
     */
    private fun sendVpnChangeBroadcast(isVPNConnected: Boolean) {
        val clas = "com.cisco.jabber.vpnchange"
        val vpnChanged = Intent(clas).setPackage("com.cisco.im.intune")
        vpnChanged.putExtra("vpn_change", isVPNConnected)
        vpnChanged.setPackage(packageName)
        sendBroadcast(vpnChanged)
    }

    // Signs out when the session expiry alarm fires.
    private fun handleAutoSignOut() {
        Logger.info(LoggerModule.JABBER, this, "handleAutoSignOutAction", null)
        // remember-me is set to true before signOut is called.
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().setRememberMe(true)
        JcfServiceManager.getInstance().getSystemServiceManager().signOut()
        // The loading broadcast is sent only when the app was last seen in the foreground.
        if (isForeground) {
            DialogController.getInstance().sendLoadingBroadcast()
        }
    }

    /**
     * The same intent goes to three handlers in order: IM, edge, then UCVM. Each parses StateInfo
     * on its own.
     */
    private fun handleVpnStateUpdate(intent: Intent) {
        Logger.info(LoggerModule.JABBER, this, "handleVpnStateUpdateAction", null)

        handleVpnImReconnect(intent)
        handleVpnEdgeReconnect(intent)
        handleVpnUcvmReconnect(intent)
    }

    /**
     * On each wake-up alarm, with push on, it holds a 10-second wake and refreshes the meeting and
     * phone services. Whether or not push is on, it re-saves the config and re-arms the next
     * ten-minute alarm.
     */
    private fun handleWakeupAction(intent: Intent) {
        if (isPushEnabled()) {
            val count = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0)
            Logger.info(
                LoggerModule.CPU_WAKEUP_ALARM,
                this,
                "handleWakeupAction",
                "Wake up CPU 10 ms, " +
                    "Count: $count, currentTime: ${DateTimeUtil.getCurrentTime()}",
            )
            wakeupCpu(
                wakeupTimeOutSeconds = 10,
            )
            refreshMeetingService()
            refreshPhoneServiceOnBackground()
        }
        saveWakeupConfig()
        startAlarmCheck(600000)
    }

    private fun handleWearableChooseNumber(intent: Intent) {
        Logger.info(LoggerModule.JABBER, this, "handleWearableChooseNumberAction", null)
        val contactUri = intent.getStringExtra("WEARABLE_CHOOSE_NUMBER_CONTACT_URI_KEY")
        // Null or empty contact URIs are ignored.
        if (!contactUri.isNullOrEmpty()) {
            WearableServiceManager.getInstance().sendContactPhoneNumbers(contactUri)
        }
    }

    /**
     * Meeting reconnectRefresh is called only while the app is active, so background pings and
     * alarms skip it.
     */
    private fun refreshMeetingService() {
        Logger.info(
            LoggerModule.JABBER,
            this,
            "doMeetingServiceRefresh",
            "isForeground:${JabberUtils.isJabberActive()}",
        )
        if (JabberUtils.isJabberActive()) {
            JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().reconnectRefresh()
        }
    }

    private fun refreshPhoneServiceOnBackground() {
        val isForeground = JabberUtils.isJabberActive()
        val isScreenOn = JabberUtils.isScreenOn2(this)
        val isLock = JabberUtils.isKeyguardLocked(this)
        val tcConversation = telephonyService.getCurrentConversation()
        val hasActiveCall = (tcConversation != null)
        Logger.info(
            LoggerModule.JABBER,
            this,
            "doPhoneServiceRefreshOnBackground",
            "isForeground:$isForeground, isScreenOn:$isScreenOn, " +
                "isScreenLocked:$isLock, hasActiveCall:$hasActiveCall",
        )

        // Telephony state is reset when the app is inactive or the screen is off. Example: active,
        // screen on, locked, no call: reset. Active, screen on, unlocked: nothing happens.
        if (!isForeground || !isScreenOn) {
            // no UI.
            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().resetTelephonyState2()
        } else {
            if (isLock && !hasActiveCall) {
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().resetTelephonyState2()
            }
        }
    }

    /**
     * Every action added here must have a branch in actionReceiver's when. The receiver stays
     * registered until onDestroy.
     */
    private fun registerActionReceiver() {
        val actionFilter = IntentFilter()
        actionFilter.addAction("com.cisco.jabber.service.wakeupcpu")
        actionFilter.addAction(Intent.ACTION_LOCALE_CHANGED)
        actionFilter.addAction("com.cisco.im.ACCESSIBILITY_ICON_CHANGED")
        actionFilter.addAction("com.cisco.jabber.active")
        actionFilter.addAction("com.cisco.jabber.AutoSignOut")
        actionFilter.addAction("start_background_alarm")
        actionFilter.addAction(Intent.ACTION_SCREEN_ON)
        actionFilter.addAction(Intent.ACTION_SCREEN_OFF)
        actionFilter.addAction(Intent.ACTION_USER_PRESENT)
        actionFilter.addAction("com.cisco.anyconnect.vpn.android.UPDATE_STATE")
        actionFilter.addAction("com.cisco.im.wearable.CHOOSENUMBER")
        ActivityFinder.registerReceiver(this, actionReceiver, actionFilter, false)
    }

    /**
     * Checked once, in onCreate: the ping callback exists only if push wake-up was enabled when
     * the service was created.
     */
    private fun registerWhitespacePing() {
        if (isPushEnabled()) {
            JcfServiceManager.getInstance().getImServiceManager().getImPresenceService()
                .RegisterWhitespacePingReceivedCallback(whitespacePingCallback)
            whitespacePingRegistered = true
        }
    }

    private fun unregisterWhitespacePing() {
        if (whitespacePingRegistered) {
            JcfServiceManager.getInstance().getImServiceManager().getImPresenceService()
                .UnregisterWhitespacePingReceivedCallback(whitespacePingCallback)
            whitespacePingRegistered = false
        }
    }

    /**
     * With push off, foreground mode stops. With push on, startForeground is called again, which
     * re-posts the notification under the same id.
     */
    private fun updateOngoingNotification() {
        if (!isPushEnabled()) {
            Logger.info(LoggerModule.JABBER, this, "updateOngoingNotification", null)
            stopForegroundNotification()
        } else {
            startForegroundNotification()
        }
    }

    private fun startForegroundNotification() {
        Logger.info(
            LoggerModule.JABBER,
            this,
            "startForegroundNotification",
            "start foreground notification",
        )
        // Calling startForeground again with the same id replaces the visible notification with a
        // freshly built one.
        val notification = NotificationHelper.getDefaultOngoingNotification(this)
        // 0xDEADBEEF is used as the id of the foreground notification.
        startForeground((0xdeadbeef).toInt(), notification)
        foregroundStarted = true;
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification. onForegroundServiceStopped is reported
     * on every call, even when foreground mode was not active.
     */
    private fun stopForegroundNotification() {
        if (foregroundStarted) {
            Logger.info(LoggerModule.JABBER, this, "stopForegroundNotification", "stop foreground notification")
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundStarted = false;
        }
        JcfServiceManager.getInstance().getSystemServiceManager().onForegroundServiceStopped()
    }
}
