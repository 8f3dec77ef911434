/*
 * Keeps an in-memory list of pending conference, meeting and group chat invitations, newest first.
 * Each add or remove inserts at or deletes from the list, then tells registered listeners the
 * changed position and posts a ChatPresenter event carrying the new count through the default
 * EventDispatcher. Most adds also raise a system notification, and most removals cancel it.
 * Conference invites are rebuilt from the conversation service manager's state by
 * updateConferenceInvite, while meeting and group invites arrive as messages. onSignOut drops all
 * listeners and invitations without sending any change event.
 */
package com.cisco.jabber.im.htmlchat

import app.notification.NotificationHelper
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationInvite
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.ChatMsgChangedEvent
import com.cisco.jabber.service.im.data.ConferenceInviteMessage
import com.cisco.jabber.service.im.data.GroupInviteMessage
import com.cisco.jabber.service.im.data.IChatMsg
import com.cisco.jabber.service.im.data.MeetingInviteChatMsg
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import events.EventDispatcher
import app.conference.ConversationWrapper as ISessionData

class InvitationList {
    /**
     * Listeners that get row-level change events; addListener keeps it free of duplicates.
     */
    private var listeners:MutableList<InvitationListener> = ArrayList()
    /**
     * Newest invitation is always at index 0, because every add inserts at the front.
     */
    private val messages: MutableList<IChatMsg> = ArrayList()

    /**
     * Always reports a single row inserted at position 0, which matches the front insertion used
     * by each add path.
     */
    private fun notifyAdded() {
        for (listener in listeners) {
            listener.onChatMsgChanged(
                ChatMsgChangedEvent.itemsInserted(0, 1, true)
            )
        }

        // Runs after the listeners and after the list changed, so the posted count already
        // includes the new item.
        EventDispatcher.getDefault().post(
            ChatPresenter(
                count
            )
        )
    }

    /**
     * The caller must pass the index the item had before removal, so listeners can drop that exact
     * row.
     */
    private fun notifyRemoved(idx: Int) {
        for (listener in listeners) {
            listener.onChatMsgChanged(
                ChatMsgChangedEvent.itemRemoved(idx)
            )
        }
        EventDispatcher.getDefault().post(
            ChatPresenter(
                count
            )
        )
    }

    /**
     * Yields null both when no conversation wrapper exists for the id and when the wrapper holds
     * no escalation invite.
     */
    private fun findConferenceInvite(conversationId: Long): ConferenceEscalationInvite? {
        val sid: ISessionData =
            JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(conversationId) ?: return null
        return sid.getEscalationInvite()
    }

    private fun addConferenceInvite(
        conversationId: Long,
        msg: ConferenceInviteMessage
    ): Boolean {
        messages.add(0, msg)
        notifyAdded()
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "onConferenceInvitationAdded",
            "conversation id:$conversationId"
        )
        // The conversation id, narrowed to Int, is the notification id, and removeConferenceInvite
        // cancels with the same value.
        NotificationHelper.showInvitationNotification(
            msg.senderUri,
            msg.senderName,
            ChatUtils.getInviteNotificationText(msg.isWebEx()),
            false, conversationId.toInt()
        )
        return true
    }

    private fun addMeetingInvite(
        msg: MeetingInviteChatMsg,
        conversationId: Long,
        text: String,
        silent: Boolean
    ) {
        msg.setTime(conversationId)
        messages.add(0, msg)

        notifyAdded()
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "onMeetingInvitationAdded",
            "conversation id:$conversationId"
        )
        // A silent meeting invite is still stored and reported to listeners; only the system
        // notification is skipped.
        if (silent) {
            return
        }
        val name = JabberUtils.truncateForDisplay(msg.senderName)
        NotificationHelper.showInvitationNotification(
            msg.senderUri,
            name,
            text, false, conversationId.toInt()
        )
    }

    val count: Int
        get() = messages.size

    val first: IChatMsg?
        get() {
            // Yields null on an empty list, otherwise the newest invitation.
            return if (messages.size <= 0) null else messages[0]
        }

    fun getMessages(): List<IChatMsg>? {
        return messages
    }

    /**
     * Syncs the list with the conversation's current escalation invite: a missing invite removes
     * the entry, a present one adds a fresh message. It returns true in both cases.
     */
    fun updateConferenceInvite(conversationId: Long): Boolean {
        val conversationInvite =
            findConferenceInvite(conversationId)
        if (conversationInvite == null) {
            removeConferenceInvite(conversationId)
        } else {
            val msg =
                ConferenceInviteMessage(conversationId, conversationInvite)
            addConferenceInvite(conversationId, msg)
        }
        return true
    }

    fun handleMeetingCommand(
        msg: MeetingInviteChatMsg,
        conversationId: Long,
        silent: Boolean
    ) {
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "handleMeetingCmd",
            "cmd code:" + msg.commandCode!!.swigValue()
        )
        // Codes are compared by their swigValue. Every other command code is only logged, and a
        // null commandCode throws at the log call above.
        if (msg.commandCode!!.swigValue() == InstantMessageCommandCode.IMCMD_MEETING_INVITE.swigValue()) {
            val context = JabberApplication.get()
            val text = context.getString(R.string.cmr_invite_notification_content)
            addMeetingInvite(msg, conversationId,  text, silent)
        }
    }

    val isEmpty: Boolean
        get() {
            return messages.size == 0
        }

    /**
     * Removes only the first conference invite for the conversation. Returning right after
     * removeAt ends the loop before the changed list is iterated again. Returns false when nothing
     * matched.
     */
    fun removeConferenceInvite(conversationId: Long): Boolean {
        for ((index, msg) in messages.withIndex()) {
            if (msg is ConferenceInviteMessage) {
                if (msg.getConversationId() == conversationId) {
                    messages.removeAt(index)
                    notifyRemoved(index)
                    NotificationHelper.cancelConferenceInvitation(
                        conversationId.toInt()
                    )
                    return true
                }
            }
        }
        return false
    }

    fun addGroupInvite(id: String?, invite: GroupChatInvite?) {
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "onGroupInvitedAdd",
            null
        )
        if (invite == null) {
            return
        }
        // Persistent group invites are not listed or notified.
        if (!invite.getIsPersistent()) {
            val msg = GroupInviteMessage(invite)
            messages.add(0, msg)
            notifyAdded()
            // The notification id is id.hashCode(), which Kotlin makes 0 for a null id.
            NotificationHelper.showInvitationNotification(
                id,
                msg.getInviterName(),
                ChatUtils.getGroupChatInviteText(),
                true,
                id.hashCode()
            )
        }
    }

    fun removeGroupInvite(id: String?, invite: GroupChatInvite?) {
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "onGroupInviteRemoved",
            null
        )
        if (invite == null) {
            return
        }
        // The position comes from indexOf on a newly built message, so the match depends on how
        // GroupInviteMessage defines equality.
        val pos  = messages.indexOf(GroupInviteMessage(invite))
        if (pos >= 0) {
            messages.removeAt(pos)
            notifyRemoved(pos)
            // With a null id, the entry is still removed, but no notification is cancelled.
            if (id != null) {
                NotificationHelper.cancelGroupInvitation(id.hashCode())
            }
        }
    }

    fun removeMessage(msgId: String, conversationId: Long) {
        // Only meeting invites are compared by message id. The notification is cancelled by the
        // passed conversation id, not by anything read from the message.
        for ((index, msg) in messages.withIndex()) {
            if (msg is MeetingInviteChatMsg) {
                if (msg.getId() == msgId) {
                    messages.removeAt(index)
                    notifyRemoved(index)
                    NotificationHelper.cancelConferenceInvitation(
                        conversationId.toInt()
                    )
                    break
                }
            }
        }
    }

    fun onSignIn() {
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "onPrimaryServiceSignIn",
            "invitations setup"
        )
    }

    fun onSignOut() {
        Logger.debug(
            Logger.LoggerModule.IM,
            InvitationList::class.java,
            "onPrimaryServiceSignOut",
            "clear invitations"
        )
        // Listeners get no removal event for the cleared messages.
        listeners.clear()
        messages.clear()
    }

    fun addListener(listener: InvitationListener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: InvitationListener) {
        listeners.remove(listener)
    }

}
