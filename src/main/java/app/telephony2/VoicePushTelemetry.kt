/*
 * Tracks the timing of a single voice-push call setup and reports it once to TelephonyService.
 * sendVoicePushTelemetry routes each stage event to a private handler, and each handler stamps the
 * current time. A push opens a session by setting receiveVoicePushTime; the later stages are
 * recorded only while that field is non-zero. Each stage cancels the pending timeout and may
 * re-arm it on the main-thread Handler. The session ends through sendTelemetry, which is reached
 * on success, on connection failure or on timeout, and which then clears all state.
 */
package app.telephony2

import android.os.Handler
import android.os.Looper
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyUIStatisticsEventType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule.TELEPHONY
import java.util.HashMap

class VoicePushTelemetry(private val telephonyService: TelephonyService) {
    /**
     * Wall-clock milliseconds; zero means "not recorded" here and for the other time fields, and a
     * non-zero value marks an open push session.
     */
    private var receiveVoicePushTime: Long = 0
    /**
     * Elapsed time from app start to the push, e.g. start 1000, push 4000 gives 3000; it only
     * appears in the log line.
     */
    private var appStartToReceiveVoicePushTime: Long = 0
    private var featureSetStartTime: Long = 0
    private var cucmConnectedTime: Long = 0
    private var cucmConnectFailureTime: Long = 0
    private var callIncomingTime: Long = 0
    private var isJabberAliveOnPush: Boolean = false
    /**
     * Main-looper handler, so timeoutRunnable always runs on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    // Sends the collected timestamps when the expected next step does not arrive in time.
    private val timeoutRunnable: Runnable = Runnable {
        Logger.log(TELEPHONY, this, "Runnable", "send voice push telemetry data within runnable")
        // The same reason string is used whichever stage timed out, whether that is waiting for
        // the feature set, the connection or the call.
        sendTelemetry("Failure_CUCMConnectTimeOut")
    }

    /**
     * Zeroing receiveVoicePushTime closes the session, so later stage events are ignored until a
     * new push arrives.
     */
    private fun resetState() {
        this.receiveVoicePushTime = 0
        this.appStartToReceiveVoicePushTime = 0
        this.featureSetStartTime = 0
        this.cucmConnectedTime = 0
        this.cucmConnectFailureTime = 0
        this.callIncomingTime = 0
        this.isJabberAliveOnPush = false
    }

    private fun now(): Long = System.currentTimeMillis()

    private fun onConnectionFailure() {
        Logger.log(TELEPHONY, this, "onConnectionFailure", "phone service connection failure telemetry")
        if (this.receiveVoicePushTime == 0L) {
            Logger.log(TELEPHONY, this, "onConnectionFailure", "phone service connect fail, but not caused by voice push")
            return
        }
        // Cancels the timeout first so the runnable cannot send a second report for the same
        // session.
        handler.removeCallbacks(timeoutRunnable)
        this.cucmConnectFailureTime = now()
        sendTelemetry("Failure_CUCMConnectFailure")
    }

    private fun onIncomingCall() {
        Logger.log(TELEPHONY, this, "onInComingCall", "incoming call telemetry")
        // Cancelled even outside a session, and the non-push branch also clears any partial state.
        handler.removeCallbacks(timeoutRunnable)
        if (this.receiveVoicePushTime == 0L) {
            Logger.log(TELEPHONY, this, "onInComingCall", "not a voice push incoming call")
            resetState()
            return
        }
        this.callIncomingTime = now()
        sendTelemetry("Succeed_PushCall")
    }

    private fun onPhoneServiceConnected() {
        handler.removeCallbacks(timeoutRunnable)
        Logger.log(TELEPHONY, this, "onPhoneServiceConnected", "phone service connected telemetry")
        if (receiveVoicePushTime == 0L) {
            Logger.log(TELEPHONY, this, "onPhoneServiceConnected", "cucm connected not caused by voice push")
            return
        }
        cucmConnectedTime = now()
        // After connecting, the incoming call has 6000 ms to arrive before a timeout report is
        // sent.
        handler.postDelayed(timeoutRunnable, 6000L)
    }

    private fun onReceiveVoicePush() {
        handler.removeCallbacks(timeoutRunnable)
        // Any null link in the service chain counts as not signed in (false).
        isJabberAliveOnPush = JcfServiceManager.getInstance().getSystemServiceManager()?.getLifeCycleManager()?.isSignedIn() ?: false
        Logger.log(TELEPHONY, this, "onReceiveVoicePush", "receive voice push telemetry")
        receiveVoicePushTime = now()
        appStartToReceiveVoicePushTime = receiveVoicePushTime - JabberApplication.startTimeMillis
        // Arms a 15000 ms wait for the next stage; any earlier pending timeout was removed just
        // above.
        handler.postDelayed(timeoutRunnable, 15000L)
    }

    private fun onFeatureSetStart() {
        handler.removeCallbacks(timeoutRunnable)
        Logger.log(TELEPHONY, this, "onFeatureSetStart", "telephony feature set started telemetry")
        if (receiveVoicePushTime == 0L) {
            Logger.log(TELEPHONY, this, "onFeatureSetStart", "telephony feature set started not by voice push")
            return
        }
        featureSetStartTime = now()
        // Re-arms the full 15000 ms window, now for the connection step.
        handler.postDelayed(timeoutRunnable, 15000L)
    }

    private fun sendTelemetry(reason: String) {
        // The start, update, debug-info and end calls must stay bracketed in this order to form
        // one report.
        telephonyService.startSendVoicepushTelemetryData()
        val startInitTime = JabberApplication.startTimeMillis
        // UIStartInit is always sent; each stage below is sent only if its timestamp is non-zero.
        telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UIStartInit, startInitTime)
        telephonyService.updateIsJabberAliveOnPush(isJabberAliveOnPush)
        if (receiveVoicePushTime != 0L) {
            telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UIReceiveVoicePush, receiveVoicePushTime)
        }
        if (featureSetStartTime != 0L) {
            telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UIStartFeatureSet, featureSetStartTime)
        }
        if (cucmConnectedTime != 0L) {
            telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UICUCMConnected, cucmConnectedTime)
        }
        if (cucmConnectFailureTime != 0L) {
            telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UICUCMConnectFailure, cucmConnectFailureTime)
        }
        if (callIncomingTime != 0L) {
            telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UICallIncoming, callIncomingTime)
            // Call display reuses the incoming-call time, because no separate display time is
            // tracked.
            telephonyService.updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType.UICallDisplay, callIncomingTime)
        }
        telephonyService.addVoicepushTelemetryDebugInfo(reason)
        telephonyService.endVoicepushTelemetry()

        // Unlike the report, the log map includes zero-valued stages.
        val event = HashMap<TelephonyUIStatisticsEventType, Long>()
        event[TelephonyUIStatisticsEventType.UIStartInit] = startInitTime
        event[TelephonyUIStatisticsEventType.UIReceiveVoicePush] = receiveVoicePushTime
        event[TelephonyUIStatisticsEventType.UIStartFeatureSet] = featureSetStartTime
        event[TelephonyUIStatisticsEventType.UICUCMConnected] = cucmConnectedTime
        event[TelephonyUIStatisticsEventType.UICUCMConnectFailure] = cucmConnectFailureTime
        event[TelephonyUIStatisticsEventType.UICallIncoming] = callIncomingTime
        Logger.log(TELEPHONY, this, "sendTelephonyTelemetryDataWithReason", "$event AppStart2ReceiveVoicePushTime=$appStartToReceiveVoicePushTime, Reason=$reason")
        // Clears the session so that events arriving after the report are ignored.
        resetState()
    }

    fun sendVoicePushTelemetry(type: TelephonyUIStatisticsEventType) {
        Logger.log(TELEPHONY, this, "sendTelephonyVoicePushTelemetry", "send voice push telemetry with type: $type")
        // Any other event type is logged and then ignored.
        if (type == TelephonyUIStatisticsEventType.UIReceiveVoicePush) {
            onReceiveVoicePush()
        } else if (type == TelephonyUIStatisticsEventType.UIStartFeatureSet) {
            onFeatureSetStart()
        } else if (type == TelephonyUIStatisticsEventType.UICUCMConnected) {
            onPhoneServiceConnected()
        } else if (type == TelephonyUIStatisticsEventType.UICUCMConnectFailure) {
            onConnectionFailure()
        } else if (type == TelephonyUIStatisticsEventType.UICallIncoming) {
            onIncomingCall()
        }
    }

    fun updateVoicePushTrackingId(trackId: String) {
        telephonyService.updateVoicePushTrackingID(trackId)
    }

    companion object
}
