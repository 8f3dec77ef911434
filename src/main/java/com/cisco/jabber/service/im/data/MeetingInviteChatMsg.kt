/*
 * Represents a meeting invitation command and its reply codes, with the accept state kept in the
 * instant message manager under the sender URI and message id. setHandled records the local
 * handled flag and writes the resolved state back to the native message. isResolved combines that
 * flag with the accept and decline reply codes. getDisplayText and openMeeting choose their path
 * from the command code and from whether the content describes a converged meeting.
 */
package com.cisco.jabber.service.im.data

import android.app.Activity
import android.content.Context
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.IMCommandMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode
import com.cisco.jabber.service.JcfServiceManager

/**
 * The MeetingInviteChatMsg entity represents the conference invitation from another user
 */
class MeetingInviteChatMsg (imCommandMessage: IMCommandMessage) :
        InstantCommandMsg(imCommandMessage) {

    private var time: Long = 0
    private val content: String = imCommandMessage.commandContent
    /**
     * A converged meeting is detected by a case-insensitive search for the isConverged tag
     * anywhere in the command content.
     */
    private val converged: Boolean = content.contains("<isConverged>", true)
    private var handled: Boolean = imCommandMessage.isHandled

    fun setAutoAccept(autoAccept: Boolean) {
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager()
                .setMeetingInviteAutoAccept(senderUri, getId(), autoAccept)
    }

    fun setTime(time: Long) {
        this.time = time
    }

    fun isConverged(): Boolean {
        return converged
    }

    override fun setHandled(isHandled: Boolean) {
        this.handled = isHandled
        // Wraps the same native pointer in a new IMCommandMessage so the native handled flag
        // receives isResolved. That value stays true for accept or decline replies even when
        // isHandled is false.
        IMCommandMessage(ConversationMessage.getCPtr(message), false).isHandled = isResolved()
    }

    override fun isResolved(): Boolean {
        return (commandCode == InstantMessageCommandCode.IMCMD_MEETING_ACCEPT ||
                commandCode == InstantMessageCommandCode.IMCMD_MEETING_DECLINE || handled)
    }

    override fun getDisplayText(context: Context): String {
        // Reply codes show who accepted or declined. An invite resolved locally shows the local
        // choice. Otherwise the full invite text follows the sender name.
        return if (commandCode == InstantMessageCommandCode.IMCMD_MEETING_ACCEPT) {
            String.format(context.getString(R.string.remote_accept_meeting), senderName)
        } else if (commandCode == InstantMessageCommandCode.IMCMD_MEETING_DECLINE) {
            String.format(context.getString(R.string.remote_decline_meeting), senderName)
        } else if (isResolved()) {
            if (isAccepted()) {
                context.getString(R.string.accept_meeting_invite)
            } else {
                context.getString(R.string.decline_meeting_invite)
            }
        } else {
            senderName + " " + context.getString(R.string.meeting_invite_msg_full)
        }
    }

    override fun getType(): IChatMsg.MessageTypes {
        return IChatMsg.MessageTypes.IMCOMMAND_MEETING_INVITE_MESSAGE
    }

    @JvmName("getTime")
    fun getTime(): Long {
        return time
    }

    @JvmName("getContact")
    fun getContact(): Contact? {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().findOrCreateContactByUri(senderUri)
    }

    @JvmName("isAccepted")
    fun isAccepted(): Boolean {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager()
                .isMeetingInviteAccepted(senderUri, getId())
    }

    fun openMeeting(context: Context) {
        val meetingManager = JcfServiceManager.getInstance().getMeetingManager()
        if (converged) {
            meetingManager.joinConvergedMeeting(context, content)
        } else {
            // The non-converged join needs an Activity, so the context passed here must be one.
            meetingManager.joinMeeting(context as Activity, content)
        }
    }

}
