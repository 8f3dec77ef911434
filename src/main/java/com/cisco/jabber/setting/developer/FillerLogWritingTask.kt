package com.cisco.jabber.setting.developer

import android.view.Gravity
import android.widget.Toast
import app.startup.ToastHelper
import com.cisco.jabber.droid.JabberApplication
import kotlinx.coroutines.c0_2
import kotlinx.coroutines.m0_2
import kotlinx.coroutines.withContext

fun startFillerLogWritingTask() {
    kotlinx.coroutines.f_2.b(c0_2.b(), null, null) {

        val dispatcher = m0_2.a()
        // withContext suspends until writeFillerLogs finishes, so the toast appears only after a
        // successful write; a false result shows nothing.
        val success = withContext(dispatcher) {
            writeFillerLogs()
        }

        if (success) {
            ToastHelper.makeToastFromText(
                JabberApplication.getContext(), "Done", Toast.LENGTH_LONG
            ).apply { setGravity(Gravity.CENTER, 0, 0) }.show()
        }
    }
}
