/*
 * Fills a bot chat message row with the sender name, time, text and avatar, and handles taps on
 * the row's OK button and avatar. bind fills the views from the message that the base class
 * stores. onClick later reads that same stored message, so a tap acts on whatever was bound last.
 * The OK button packs the message's HTML and script into an intent for the detail screen and posts
 * it on the EventBus instead of starting the screen itself. Command messages from senders outside
 * the configured set are ignored, avatar taps open the sender's profile, and any other click falls
 * through to the base class.
 */
package com.cisco.jabber.im.chat.messagelist

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.chat.ChatTextView
import com.cisco.jabber.im.robot.BotChatMessage
import com.cisco.jabber.im.robot.BotMsgDetailActivity
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.system.widgets.AvatarImageView
import com.cisco.jabber.utils.ChatDateFormatter
import app.compat.ViewUtils
import org.greenrobot.eventbus.EventBus

class BotMessageViewHolder(
    parent: ViewGroup,
    viewType: Int,
    private val fragment: Fragment
) : BaseMessageViewHolder<BotChatMessage>(parent, viewType) {
    /**
     * Views are looked up once, when the holder is built; init then makes this holder the click
     * listener for the button and the avatar.
     */
    private val okButton: Button = findViewById(R.id.chat_bot_ok)
    private val avatar: AvatarImageView = findViewById(R.id.contactPicture)
    private val messageText: ChatTextView = findViewById(R.id.message)
    private val userNameText: TextView = findViewById(R.id.plain_msg_user_name)
    private val timeText: TextView = findViewById(R.id.message_time)

    /**
     * The time view is what the base class treats as the accessory view.
     */
    override fun getAccessoryView(): View {
        return timeText
    }

    // Command messages are only actionable when their sender is in the configured set, if one exists.
    private fun isVisibleForBot(msg: BotChatMessage): Boolean {
        // Only command messages are filtered. A null set means nothing is configured, so every
        // sender passes, and only a non-null set that lacks senderUri blocks the message.
        if (msg.getTypeName() == "BOT_COMMAND_MESSAGE") {
            val set = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().getWhitelistBots()
            if (set != null) {
                if (!set!!.contains(msg.senderUri)) {
                    return false
                }
            }
        }
        return true
    }

    override fun bind(msg: BotChatMessage) {
        super.bind(msg)
        userNameText.text = msg.senderName
        timeText.text = ChatDateFormatter.formatDateAndTime(
            fragment.context, msg.getUtcTimestamp() / 1000
        )
        // The name shows only outside one-to-one chats and only when it is non-empty; otherwise it
        // is GONE and takes no space.
        ViewUtils.setVisibleOrGone(
            userNameText,
            msg.conversationType != IMConversationType.P2P_CHAT
                    && !TextUtils.isEmpty(msg.senderName)
        )
        messageText.text = msg.getText(messageText.context)
        AvatarLoader.loadContactAvatar(avatar, msg.sender)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.chat_bot_ok) {
            // The sender set is read again on every tap rather than at bind time.
            if (!isVisibleForBot(message)) {
                return
            }
            val intent = Intent(v.context, BotMsgDetailActivity::class.java)
            intent.putExtra("HTML", message.buildHtml())
            intent.putExtra("SCRIPT", message.getScript())
            // Submit messages open without running the script; every other type, including
            // commands, runs it automatically.
            if (message.getTypeName() == "BOT_SUBMIT_MESSAGE") {
                intent.putExtra("Auto_Run_Script", false)
            } else {
                intent.putExtra("Auto_Run_Script", true)
            }
            // Launching is left to whatever subscribes to MessageLaunchEvent.
            EventBus.getDefault().post(MessageLaunchEvent(intent))
            val activity = fragment.getActivity()
            if (activity != null) {
                // Passing 0 for both animations turns off the transition. If the fragment has no
                // activity, this step is skipped.
                activity.overridePendingTransition(0, 0)
            }
        } else if (v.id == R.id.contactPicture) {
            if (message.sender != null) {
                ContactUtils.openProfile(v.context, message.sender)
            }
        } else {
            super.onClick(v)
        }
    }

    init {
        okButton.setOnClickListener(this)
        avatar.setOnClickListener(this)
    }
}
