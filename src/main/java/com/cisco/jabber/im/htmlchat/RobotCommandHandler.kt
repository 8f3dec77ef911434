/*
 * Carries out actions that come from bot-driven chat content. handleAction routes by action type:
 * message text is sent to the conversation, web links open in another app, and command strings go
 * to executeCommand. executeCommand splits a command into a name and a contact list, then starts a
 * group chat, conference or meeting. Unknown action types and command names are ignored.
 */
package com.cisco.jabber.im.htmlchat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.MeetingUtils

object RobotCommandHandler {
    private fun executeCommand(activity: Activity, msgText: String) {
        // Expects "command:target1;target2" and uses only the first two colon-separated parts: for
        // "startgroupchat:a@x;b@x", cmd is "startgroupchat" and the targets are "a@x;b@x", and
        // anything after a second colon is dropped.
        val parts: Array<String> = msgText.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size < 2) {
            return
        }
        val cmd = parts[0]
        val cmdTargets = parts[1]
        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(cmdTargets)) {
            return
        }
        val targets: Array<String> = cmdTargets.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Empty entries are skipped, so "a;;b" gives [a, b].
        val contacts = ArrayList<String>(targets.size)
        for (target in targets) {
            if (!TextUtils.isEmpty(target)) {
                contacts.add(target)
            }
        }
        if (cmd.equals("startgroupchat", ignoreCase = true)) {
            ChatUtils.startChatWithUris(activity, contacts, null)
        } else if (cmd.equals("startconference", ignoreCase = true)) {
            // If either manager is missing, the safe-call chain does nothing.
            JcfServiceManager.getInstance().getConversationServiceManager()?.getConversationManager()
                    ?.startConferenceWithContacts(contacts, activity.getString(R.string.robot_start_conference_name))
        } else if (cmd.equals("startmeeting", ignoreCase = true)) {
            MeetingUtils.startMeetingWithUris(activity, contacts)
        }
    }

    fun handleAction(activity: Activity, group: IMConversation?, actionType: String, message: String) {
        when (actionType) {
            "submit", "message" -> group?.sendMessage(message)
            "executecommand" -> executeCommand(activity, message)
            "openlink" -> {
                val uri = Uri.parse(message)
                val scheme = uri.scheme
                // Only http and https links are opened, and the comparison ignores case; a URI
                // with no scheme matches neither.
                if (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                        // No app available to open the link.
                    }
                }
            }
        }
    }
}
