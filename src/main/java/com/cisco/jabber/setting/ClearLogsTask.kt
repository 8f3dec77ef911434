/*
 * Clears the collected log files on a background dispatcher, skipping a request while a previous
 * clear is marked as running, and optionally announces completion with a toast.
 */
package com.cisco.jabber.setting

import android.widget.Toast
import app.startup.ToastHelper
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.system.prt.LogCollector
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ClearLogsTask {

    /**
     * Set true when a clear starts and false once deletion returns; while true, clearLogs ignores
     * new requests.
     */
    private var clearing = false

    @JvmStatic
    fun clearLogs(silent:Boolean) {
        if (!clearing) {
            MainScope().launch {
                setClearing(true)
                // File deletion runs on the Dispatchers.IO dispatcher. The flag and the toast are
                // handled on the MainScope() side.
                withContext(Dispatchers.IO) {
                    LogCollector.getInstance().clearLogFiles()
                }
                setClearing(false)
                // Passing silent as true suppresses the completion toast; the flag has already
                // been reset either way.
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
