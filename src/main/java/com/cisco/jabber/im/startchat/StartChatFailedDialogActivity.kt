/*
 * Shows a dialog saying a chat could not be started, and on the positive button returns the user
 * to a start-chat screen picked by whether federation is enabled. The static start opens it from
 * any Context, onMAMCreate sets the text, and onClick handles the press.
 */
package com.cisco.jabber.im.startchat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.cisco.im.intune.R
import com.cisco.jabber.app.DialogActivity
import com.cisco.jabber.utils.ChatUtils

class StartChatFailedDialogActivity : DialogActivity() {

    private val titleRes = R.string.start_xmpp_chat_invalid_input
    private val messageRes = R.string.start_xmpp_chat_error_message

    private fun launchChatScreen() {
        val intent: Intent
        if (ChatUtils.isFederationEnabled()) {
            intent = Intent(this, StartXmppChatActivity::class.java)
        } else {
            intent = Intent(this, StartChatActivity::class.java)
        }
        // If the chosen screen is already in the task, the activities above it are cleared rather
        // than stacking a second copy on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    override fun onClick(v: View) {
        super.onClick(v)

        if (v.id == android.R.id.button1) {
            launchChatScreen()
        }
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)

        setTitle(titleRes)
        setDialogMessage(messageRes)
        setPositiveButtonText(R.string.ok)

    }
    companion object Launcher {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, StartChatFailedDialogActivity::class.java)
            // NEW_TASK is needed when callers pass a non-Activity Context, such as an application
            // or service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
