/*
 * Shows a hunt group login switch and a connection bar, kept in step with telephony callbacks.
 * While started, the fragment listens for hunt group state and feature set status, and each
 * callback refreshes the switch or the bar. A tap asks the call controller to toggle login and
 * sets a busy flag. That flag blocks further taps until a state callback, a status change, a
 * 3-second timeout or onStop clears it. The switch and bar are bound in onViewCreated, before
 * onStart first reads them.
 */
package com.cisco.jabber.setting

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceHuntGroupState
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet
import com.cisco.jabber.service.telephony.CallController
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.widget.ConnectBar
import com.cisco.jabber.widget.SwitchCompatView
import app.compat.ViewUtils.requireViewById
import telemetry.TelemetryReporter

class HuntGroupSettingFragment : BaseSettingFragment(),
        TelephonyFeatureSet.TelephonyStatusListener,
        CallController.HuntGroupListener {

    private lateinit var huntGroupLoginSwitch: SwitchCompatView
    private lateinit var connectFailBar: ConnectBar
    /**
     * True while a toggle request waits for its callback; it guards onHuntGroupSwitchClick against
     * repeat taps.
     */
    private var isHuntGroupToggling: Boolean = false

    private val telephonyDelegate: CallController =
            JcfServiceManager.getInstance().telephonyServiceManager.callController
    private var featureSetsDelegate: TelephonyFeatureSet =
            JcfServiceManager.getInstance().systemServiceManager.telephonyFeatureSet

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val loadingTimeoutRunnable = Runnable {
        onLoadingTimeout()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        setTitleRes(R.string.hunt_group)
        return inflater.inflate(R.layout.fragment_hunt_group_setting, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Listeners live only between onStart and onStop; the refresh calls below catch up on any
        // change missed while stopped.
        telephonyDelegate.addHuntGroupListener(this)
        featureSetsDelegate.addStatusListener(this)
        updateHuntGroupItem()
        updateConnectFailBar()
        isHuntGroupToggling = false
    }

    override fun onStop() {
        super.onStop()
        telephonyDelegate.removeHuntGroupListener(this)
        featureSetsDelegate.removeStatusListener(this)
        // Drops a pending timeout so it cannot fire after the screen stops, and clears the busy
        // flag.
        cancelLoadingTimeout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        huntGroupLoginSwitch = requireViewById(view, R.id.hunt_group_login_switch) as SwitchCompatView
        connectFailBar = requireViewById(view, R.id.connect_fail_bar) as ConnectBar
        huntGroupLoginSwitch.setOnClickListener { onHuntGroupSwitchClick(it) }
    }

    private fun onHuntGroupSwitchClick(v: View) {
        Logger.log(Logger.LoggerModule.TELEPHONY, this, "huntGroupLoginSwitch.onClick", "Hunt group state before: "+ telephonyDelegate.huntGroupState)
        // A second tap while a toggle is pending is logged but otherwise ignored.
        if (!isHuntGroupToggling) {
            isHuntGroupToggling = true
            sendHuntGroupTelemetry()
            // If no state or status callback arrives within 3000 ms, onLoadingTimeout clears the
            // flag so the switch can be tapped again.
            handler.postDelayed(loadingTimeoutRunnable, 3000)
            telephonyDelegate.toggleHuntGroupLogin()
        }
    }

    private fun cancelLoadingTimeout() {
        handler.removeCallbacks(loadingTimeoutRunnable)
        isHuntGroupToggling = false
    }

    private fun sendHuntGroupTelemetry() {
        // The event reports the target state, the opposite of the current checked value: a checked
        // switch sends hunt_group_log_out with false, and an unchecked one sends hunt_group_log_in
        // with true.
        if (huntGroupLoginSwitch.isChecked) {
            TelemetryReporter.sendEventWithValue(
                    "hunt_group_log_out",
                    "hunt_group_status",
                    false.toString()
            )
        } else {
            TelemetryReporter.sendEventWithValue(
                    "hunt_group_log_in",
                    "hunt_group_status",
                    true.toString()
            )
        }
        Logger.log(Logger.LoggerModule.TELEPHONY, this, "huntGroupLoginSwitch.onClick", "send telemetry with hunt group status:" + !huntGroupLoginSwitch.isChecked)
    }

    private fun onLoadingTimeout() {
        Logger.log(Logger.LoggerModule.TELEPHONY, this, "HuntGroupToggleLoadingTimeOut", "Time out: fail to get hunt group state change callback")
        isHuntGroupToggling = false
    }

    // Feature set status codes
    private fun updateConnectFailBar() {
        // Any status change ends a pending toggle, as a hunt group callback does.
        cancelLoadingTimeout()
        // Any status value other than these three leaves the switch and bar as they were.
        when (featureSetsDelegate.status) {
            2001 -> {
                huntGroupLoginSwitch.visibility = View.VISIBLE
                connectFailBar.hide()
            }
            2002 -> {
                // The switch is hidden while the bar shows, so no toggle can be started in this
                // state.
                huntGroupLoginSwitch.visibility = View.GONE
                connectFailBar.showProgress()
                connectFailBar.setConnectText(R.string.hunt_group_connect_fail)
            }
            2004 -> {
                huntGroupLoginSwitch.visibility = View.GONE
                connectFailBar.hideProgress()
                connectFailBar.setConnectText(R.string.hunt_group_connect_fail)
            }
        }
    }

    private fun updateHuntGroupItem() {
        // A state callback is the expected answer to a toggle, so the timeout and busy flag are
        // cleared here.
        cancelLoadingTimeout()
        val state = telephonyDelegate.huntGroupState
        // Only LoggedIn and LoggedOut move the switch; any other state leaves it as it was.
        if (state == TelephonyDeviceHuntGroupState.LoggedIn) {
            huntGroupLoginSwitch.isChecked = true
        } else if (state == TelephonyDeviceHuntGroupState.LoggedOut) {
            huntGroupLoginSwitch.isChecked = false
        } else if (state == TelephonyDeviceHuntGroupState.Unknown) {
            // unknown state leaves the switch unchanged
        }
        Logger.log(Logger.LoggerModule.TELEPHONY, this, "updateHuntGroupItem", "Hunt group state changed to: "+ telephonyDelegate.huntGroupState)
    }

    override fun notifyStatusChanged() {
        updateConnectFailBar()
    }

    /**
     * Nothing on this screen depends on conversation changes.
     */
    override fun onConversationsChanged() {}

    override fun onHuntGroupState(huntGroupDeviceState: TelephonyDeviceHuntGroupState) {
        updateHuntGroupItem()
    }

    companion object
}
