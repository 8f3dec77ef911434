/*
 * Runs writeFillerLogs on the Default dispatcher from a main-scope coroutine, then, back on the
 * main thread, shows a centered long "Done" toast.
 */
package com.cisco.jabber.setting.developer

import android.view.Gravity
import android.widget.Toast
import app.startup.ToastHelper
import com.cisco.jabber.droid.JabberApplication
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun startFillerLogWritingTask() {
    MainScope().launch {

        val dispatcher = Dispatchers.Default
        val success = withContext(dispatcher) {
            writeFillerLogs()
        }

        // A false result from writeFillerLogs ends the task without showing anything.
        if (success) {
            ToastHelper.makeToastFromText(
                JabberApplication.getContext(), "Done", Toast.LENGTH_LONG
            ).apply { setGravity(Gravity.CENTER, 0, 0) }.show()
        }
    }
}
