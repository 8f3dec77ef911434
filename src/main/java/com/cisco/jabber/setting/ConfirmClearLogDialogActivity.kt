/*
 * Shows a confirmation dialog before clearing logs. The OK button starts a non-silent clear, which
 * toasts when done, and closes the dialog, while back presses do nothing. start launches the
 * dialog from any context.
 */
package com.cisco.jabber.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import com.cisco.im.intune.R
import com.cisco.jabber.app.DialogActivity
import com.cisco.jabber.utils.Logger

class ConfirmClearLogDialogActivity : DialogActivity() {

    @StringRes
    private val clearLogsTitleRes = R.string.clear_logs_confirmation_title

    @StringRes
    private val clearLogsMessageRes = R.string.clear_logs_confirmation


    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setTitle(clearLogsTitleRes)
        setDialogMessage(clearLogsMessageRes)
        setPositiveButtonText(R.string.ok)
        setNegativeButtonText(R.string.cancel)
    }

    private fun performClearLogs() {
        ClearLogsTask.clearLogs(false)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Only the view with id android.R.id.button1, the platform's positive-button id, triggers
        // the clear; super.onClick runs first for every button.
        if (v.id == android.R.id.button1) {
            Logger.log(Logger.LoggerModule.JABBER, this, "onClick", "Clear Clicked ");
            performClearLogs()
            finish()
        }
    }

    //Disable Clear Logs Dialog on Back button
    override fun onBackPressed() = Unit


    companion object {

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, ConfirmClearLogDialogActivity::class.java)
            // NEW_TASK lets callers outside an activity, such as an application context, start
            // this dialog.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
