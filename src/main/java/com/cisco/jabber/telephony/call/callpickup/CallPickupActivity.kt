/*
 * Screen for picking up ringing calls in three ways: a plain pickup, a pickup from another group,
 * and a group pickup for the number typed into a text field. Each button handler first asks the
 * telephony controller whether that kind of pickup is currently allowed. Only then does it start
 * the pickup, send a telemetry event and log it; otherwise the tap does nothing. The activity
 * registers itself as the controller's pickup error listener when created and clears that
 * registration when destroyed. Typing in the field shows or hides the group pickup button.
 */
package com.cisco.jabber.telephony.call.callpickup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.compat.AccessibilityUtils
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.cisco.jabber.app.BaseJabberActivity
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.TelephonyController
import com.cisco.jabber.utils.Logger
import telemetry.TelemetryReporter

class CallPickupActivity : BaseJabberActivity(), TelephonyController.PickupErrorListener {

    /**
     * Fetched from the shared service manager when the activity object is constructed, which is
     * before onMAMCreate runs.
     */
    private val telephonyService: TelephonyController = JcfServiceManager.getInstance().telephonyServiceManager.telephonyController
    private lateinit var pickupButton: Button

    private lateinit var otherPickupButton: Button
    private lateinit var groupPickup: EditText
    private lateinit var toolbar: Toolbar
    private lateinit var groupPickupButton: ImageButton
    private lateinit var errorText: TextView

    private fun onPickupClick(view: View) {
        if (telephonyService.canCallPickup()) {
            telephonyService.callPickup()
            TelemetryReporter.sendEventWithValue(
                "call_pickup_pickup",
                "call_pickup_pickup",
                "1"
            )
            Logger.log(Logger.LoggerModule.TELEPHONY, this, "onClick", "callPickup")
        }
    }

    private fun onOtherPickupClick(view: View) {
        if (telephonyService.canOtherGroupPickup()) {
            telephonyService.pickupFromOtherGroup()
            TelemetryReporter.sendEventWithValue(
                "call_pickup_other_pickup",
                "call_pickup_other_pickup",
                "1"
            )
            Logger.log(Logger.LoggerModule.TELEPHONY, this, "onClick", "otherGroupPickup")
        }
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    private fun onGroupPickupClick(view: View) {
        if (telephonyService.canGroupCallPickup()) {
            // Passes the raw field text to the controller, untrimmed.
            telephonyService.pickupGroupCall(groupPickup.text.toString())
            TelemetryReporter.sendEventWithValue(
                "call_pickup_group_pickup",
                "call_pickup_group_pickup",
                "1"
            )

            // The entered text is logged before the field is cleared. Clearing also fires the text
            // watcher, which hides the group pickup button again because the field is now blank.
            Logger.log(Logger.LoggerModule.TELEPHONY, this, "onClick", "groupPickup ${groupPickup.text}")
            groupPickup.text.clear()
        }
    }

    override fun onPickupError(s: String?) {
        // A null or empty message hides the error line. Any other text, even whitespace only, is
        // shown and also announced for accessibility services.
        if (s != null && s != "") {
            errorText.text = s
            errorText.visibility = View.VISIBLE
            AccessibilityUtils.announce(errorText, s)
        } else {
            errorText.visibility = View.GONE
        }
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.call_pick_up_activity)
        telephonyService.setPickupErrorListener(this)

        pickupButton = findViewById(R.id.call_pickup_button)
        pickupButton.setOnClickListener { view -> onPickupClick(view) }

        otherPickupButton = findViewById(R.id.other_pickup_button)
        otherPickupButton.setOnClickListener { view -> onOtherPickupClick(view) }

        groupPickup = findViewById(R.id.group_pickup_et)
        groupPickup.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit, so the button follows the field content keystroke by
                // keystroke.
                updateGroupPickupButton()
            }
        })

        toolbar = findViewById(R.id.call_pickup_toolbar)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }

        groupPickupButton = findViewById(R.id.group_pickup_button)
        groupPickupButton.setOnClickListener { view -> onGroupPickupClick(view) }

        errorText = findViewById(R.id.call_pickup_error)
    }

    override fun onMAMDestroy() {
        super.onMAMDestroy()
        // After this call the controller no longer holds this activity as its pickup error
        // listener.
        telephonyService.clearPickupErrorListener()
    }

    fun updateGroupPickupButton() {
        // Because isNotBlank is used, a field holding only spaces, for example "  ", keeps the
        // button gone.
        val hasText = groupPickup.text.isNotBlank()
        ViewUtils.setVisibleOrGone(groupPickupButton, hasText)
    }

}
