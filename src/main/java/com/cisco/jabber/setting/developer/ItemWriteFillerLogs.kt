/*
 * A developer-settings preference item: a click shows a centered confirmation toast and then
 * starts the background filler-log task.
 */
package com.cisco.jabber.setting.developer

import android.view.Gravity
import android.widget.Toast
import androidx.annotation.Keep
import androidx.preference.Preference
import app.startup.ToastHelper
import com.cisco.jabber.droid.JabberApplication

@Keep
class ItemWriteFillerLogs : DevPreference() {
    override fun onPreferenceClick(preference: Preference): Boolean {
        ToastHelper.makeToastFromText(
            JabberApplication.getContext(), "Write Filler Logs clicked", Toast.LENGTH_LONG
        ).apply { setGravity(Gravity.CENTER, 0, 0) }.show()
        startFillerLogWritingTask()
        // Returning true reports the click as handled.
        return true
    }
}
