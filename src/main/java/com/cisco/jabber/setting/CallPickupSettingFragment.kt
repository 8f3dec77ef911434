/*
 * Shows one switch that mirrors and edits the call-pickup notification mute setting kept by the
 * settings delegate. onCreateView fetches the delegate and inflates the layout. onViewCreated then
 * binds the switch, loads its state and wires changes back, so the delegate has to exist before
 * the view is bound.
 */
package com.cisco.jabber.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.config.delegate.SettingsDelegate
import com.cisco.jabber.widget.SwitchCompatView
import app.compat.ViewUtils.requireViewById

class CallPickupSettingFragment : BaseSettingFragment() {

    private lateinit var systemConfigDelegate: SettingsDelegate
    private lateinit var muteNotificationSwitch: SwitchCompatView

    private fun refreshMuteNotificationSwitch() {
        // Reads the stored flag on every call, and the fragment caches nothing.
        muteNotificationSwitch.isChecked = systemConfigDelegate.isCallPickupNotificationMuted
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        systemConfigDelegate = JcfServiceManager.getInstance().configManager.settingsDelegate

        setTitleRes(R.string.call_pickup_title)
        return inflater.inflate(R.layout.fragment_call_pickup_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        muteNotificationSwitch = requireViewById(view, R.id.mute_notification_switch) as SwitchCompatView

        refreshMuteNotificationSwitch()
        // The listener is attached only after the initial value is loaded, so that sync never
        // reaches setCallPickupNotificationMuted; every later change is saved at once.
        muteNotificationSwitch.setOnCheckedChangeListener(object : SwitchCompatView.OnCheckedChangeListener {
            override fun onCheckedChanged(v: View, checked: Boolean) {
                systemConfigDelegate.setCallPickupNotificationMuted(checked)
            }
        })

    }

}
