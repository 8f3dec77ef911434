/*
 * Shows a fixed dialog telling the user they are logged out of the hunt group, with a single OK
 * button that closes it. start launches it from any context and adds the new-task flag, so a
 * context that is not an activity can start it. Back presses are swallowed, leaving OK to close
 * it.
 */
package com.cisco.jabber.telephony.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.cisco.im.intune.R
import com.cisco.jabber.app.DialogActivity

class HuntGroupLoggedOutDialogActivity : DialogActivity() {

    override fun onBackPressed() {
        // nothing to do
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            android.R.id.button1 -> finish()
            else -> {
            }
        }
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setTitle(titleResId)
        setDialogMessage(messageResId)
        setPositiveButtonText(R.string.ok)
    }

    companion object {
        private val titleResId = R.string.hunt_group
        private val messageResId = R.string.hunt_group_logged_out_dialog_message

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, HuntGroupLoggedOutDialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
