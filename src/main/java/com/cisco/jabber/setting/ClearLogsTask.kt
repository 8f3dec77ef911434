package com.cisco.jabber.setting

import android.widget.Toast
import app.startup.ToastHelper
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import kotlinx.coroutines.c0_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.m0_2
import kotlinx.coroutines.withContext

object ClearLogsTask {

    private var clearing = false

    @JvmStatic
    fun clearLogs(silent:Boolean) {
        // A call made while a clear is already running is skipped.
        if (!clearing) {
            c0_2.b().launch {
                setClearing(true)
                // File deletion runs on the m0_2.b() dispatcher. The flag and the toast are
                // handled on the c0_2.b() side.
                withContext(m0_2.b()) {
                    clearLogFiles()
                }
                setClearing(false)
                // silent suppresses only the completion toast.
                if (!silent) {
                    ToastHelper.makeToastFromResource(JabberApplication.application, R.string.clear_logs_done, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun setClearing(b:Boolean) {
        clearing = b
    }
}
