/*
 * Turns a system information message, such as a send failure, policy block, room change or
 * announcement toggle, into one localized line of chat text. getDisplayText picks a string
 * resource from infoType, fills in the sender name or chat title where the string needs one, and
 * appends the formatted date and time. Types it does not handle give an empty string, with no
 * timestamp added. Visibility starts true and can change only for the server-logging-enabled type.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType
import com.cisco.jabber.utils.ChatDateFormatter

/**
 * Information message.
 */
class InformationMsg(msg: InformationMessage) : InstantParticipantMsg<InformationMessage>(msg) {

    val infoType: InformationMessageType = msg.informationType
    /**
     * A missing chat title becomes empty, which decides the SendingFailure wording below.
     */
    private val chatTitle: String = msg.chatTitle ?: ""
    private var visible = true

    val isVisible: Boolean
        get() = visible

    override fun getDisplayText(context: Context): String {
        var info = ""
        if (infoType == InformationMessageType.SendingFailure) {
            val infoText = context.getString(R.string.imp_chat_p2p_unable_send, senderName)
            if (TextUtils.isEmpty(chatTitle)) {
                info = infoText
            } else {
                // Drops the last character of the localized text, then appends the title; a string
                // ending in a period such as "X." becomes "X: Title".
                info = infoText.substring(0, infoText.length - 1) + ": " + chatTitle
            }
        } else if (infoType == InformationMessageType.SendingGroupChatFailure) {
            // The same resource as a peer send failure, but it is filled with the chat title
            // instead of the sender name.
            info = context.getString(R.string.imp_chat_p2p_unable_send, chatTitle)
        } else if (infoType == InformationMessageType.SendIMPolicyFailure) {
            info = context.getString(R.string.imp_chat_p2p_policy_failure)
        } else if (infoType == InformationMessageType.GroupChatInviteDeclined) {
            info = context.getString(R.string.imp_chat_p2p_groupchat_invitation_declined, senderName)
        } else if (infoType == InformationMessageType.RemotePolicyFailure
                || infoType == InformationMessageType.RemotePolicyFailureForDomain
                || infoType == InformationMessageType.RemotePolicyFailureForSecuritySelf
                || infoType == InformationMessageType.RemotePolicyFailureForSecurityPeer) {
            info = context.getString(R.string.imp_chat_p2p_remote_policy, senderName)
        } else if (infoType == InformationMessageType.IMToBlockedUser) {
            info = context.getString(R.string.imp_chat_p2p_blocked_user)
        } else if (infoType == InformationMessageType.SendingFailure_InvalidContent) {
            info = context.getString(R.string.imp_chat_invalid_content)
        } else if (infoType == InformationMessageType.GroupChatSessionConflict) {
            info = context.getString(R.string.imp_chat_groupchat_session_conflict)
        } else if (infoType == InformationMessageType.IMServerLoggingEnabled) {
            info = context.getString(R.string.imp_chat_server_logging_enabled)
        } else if (infoType == InformationMessageType.GroupChatRoomExpired) {
            info = context.getString(R.string.imp_chat_groupchat_room_expired)
        } else if (infoType == InformationMessageType.RoomCreated) {
            info = context.getString(R.string.room_created_message, senderName)
        } else if (infoType == InformationMessageType.ConversationTitleUpdatedMessage) {
            info = context.getString(R.string.conversation_title_changed, senderName, chatTitle)
        } else if (infoType == InformationMessageType.NoMoreMessages) {
            info = context.getString(R.string.no_more_message)
        } else if (infoType == InformationMessageType.RoomAvatarUpdated) {
            info = context.getString(R.string.room_avatar_changed, senderName)
        } else if (infoType == InformationMessageType.AnnouncementSet) {
            // Announcement changes are worded in the second person when self made them, and
            // otherwise name the sender.
            info = if (isSelf) {
                context.getString(R.string.teams_announcement_mode_turn_on_you)
            } else {
                context.getString(R.string.teams_announcement_mode_turn_on_info_msg, senderName)
            }
        } else if (infoType == InformationMessageType.AnnouncementUnset) {
            info = if (isSelf) {
                context.getString(R.string.teams_announcement_mode_turn_off_you)
            } else {
                context.getString(R.string.teams_announcement_mode_turn_off_info_msg, senderName)
            }
        }

        // A timestamp is added only when some text was chosen, so unhandled types stay empty
        // instead of showing only a date.
        if (!TextUtils.isEmpty(info)) {
            info = StringBuilder(info)
                    .append(" ")
                    .append(ChatDateFormatter.formatDateAndTime(context, message.utcTimeStamp / 1000))
                    .toString()
        }

        return info
    }

    override fun getType(): IChatMsg.MessageTypes {
        return IChatMsg.MessageTypes.INFORMATION_MESSAGE
    }

    /**
     * whether the msg is server logging enabled type.
     * @return true if enabled.
     */
    fun isServerLoggingEnabled(): Boolean {
        return infoType == InformationMessageType.IMServerLoggingEnabled
    }

    fun setVisible(visible: Boolean) {
        // Requests for any other info type are ignored, so those messages always report isVisible
        // as true.
        if (isServerLoggingEnabled() && this.visible != visible) {
            this.visible = visible
        }
    }
}
