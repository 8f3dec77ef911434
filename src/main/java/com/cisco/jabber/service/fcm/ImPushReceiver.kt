/*
 * Turns pushes delivered by the IM conversation service into device notifications. One receiver
 * creates one instance of each push callback, and registerCallbacks hands all of them to a given
 * InstantMessageConversationService, which later invokes them. Most callbacks log the push, pick
 * the text to show and forward it to the IM notification presenter obtained from
 * JcfServiceManager. When a push reports overflow, a localized string replaces the pushed text.
 * Terminating and terminated pushes go to NotificationHelper and telemetry instead, and Teams
 * message hints take the longer path through handleMessageHint.
 */
package com.cisco.jabber.service.fcm

import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.im.teams.TeamsNotifications
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHint
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHintType
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedAftReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedGroupChatAftReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedGroupChatIMReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedGroupChatInvitationReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedIMCmdReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedJ2JCallReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedP2PIMReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedTeamsMessageReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedTerminatedReceivedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.PushedTerminatingReceivedCallback
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.ImNotificationData
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import telemetry.TelemetryReporter
import app.notification.NotificationHelper

class ImPushReceiver {

    /**
     * Each callback is built once with the receiver. Calling registerCallbacks again passes these
     * same instances, not new ones.
     */
    private val p2pImCallback = P2PImPushCallback()
    private val groupChatImCallback = GroupChatImPushCallback()
    private val groupChatInvitationCallback = GroupChatInvitationPushCallback()
    private val imCmdCallback = ImCmdPushCallback()
    private val aftCallback = AftPushCallback()
    private val groupChatAftCallback = GroupChatAftPushCallback()
    private val j2jCallCallback = J2JCallPushCallback()
    private val terminatingCallback = TerminatingPushCallback()
    private val terminatedCallback = TerminatedPushCallback()
    /**
     * An anonymous object rather than a private nested class, because a Kotlin nested class has no
     * reference to the outer instance and could not call the private handleMessageHint.
     */
    private val teamsMessageCallback = object : PushedTeamsMessageReceivedCallback() {
        override fun OnPushedTeamsMessageReceived(hint: MessageHint?) {
            Logger.log(LoggerModule.IM, this, "OnPushedTeamsMessageReceived",
                    "roomUri: ${hint?.roomUri ?: ""}, messageId: ${hint?.messageId ?: ""}")
            // A null hint is still logged, with empty strings in place of roomUri and messageId,
            // and then dropped with no telemetry event.
            if (hint == null) {
                return
            }
            handleMessageHint(hint)
            // Sent after every non-null hint, including delete and read-ack hints and hints whose
            // text turns out empty.
            TelemetryReporter.sendEvent("teams_push_notification")
        }
    }

    /**
     * Takes all ten callbacks, including the Teams one. This method is the only place in this
     * class where they are attached to a service.
     */
    fun registerCallbacks(jcfIMService: InstantMessageConversationService) {
        jcfIMService.RegisterPushedP2PIMReceivedCallback(p2pImCallback)
        jcfIMService.RegisterPushedGroupChatIMReceivedCallback(groupChatImCallback)
        jcfIMService.RegisterPushedGroupChatInvitationReceivedCallback(groupChatInvitationCallback)
        jcfIMService.RegisterPushedTerminatingReceivedCallback(terminatingCallback)
        jcfIMService.RegisterPushedTerminatedReceivedCallback(terminatedCallback)
        jcfIMService.RegisterPushedIMCmdReceivedCallback(imCmdCallback)
        jcfIMService.RegisterPushedAftReceivedCallback(aftCallback)
        jcfIMService.RegisterPushedGroupChatAftReceivedCallback(groupChatAftCallback)
        jcfIMService.RegisterPushedJ2JCallReceivedCallback(j2jCallCallback)
        jcfIMService.RegisterPushedTeamsMessageReceivedCallback(teamsMessageCallback)
    }

    /**
     * Reached only from the Teams callback. Delete and ReadAck hints both dismiss the room's
     * notification and return before any text is built. Any other type is treated as a new
     * message.
     */
    private fun handleMessageHint(hint: MessageHint) {
        // Delete user message : Remove notification
        if (hint.type == MessageHintType.Delete) {
            val imService = JcfServiceManager.getInstance().getImNotificationPresenter()
            imService.dismissNotification(hint.roomUri)
            return
        }

        // Read acknowledge : Remove notification
        if (hint.type == MessageHintType.ReadAck) {
            val imService = JcfServiceManager.getInstance().getImNotificationPresenter()
            imService.dismissNotification(hint.roomUri)
            return
        }

        // Message : Show notification
        val alertText = TeamsNotifications.buildMessageText(hint)
        // An empty text means nothing is shown and nothing is dismissed, and the method returns
        // without logging.
        if (alertText.isEmpty()) {
            return
        }

        // For a P2P hint the title is the sender's name, otherwise the room title. The body is the
        // text built by TeamsNotifications in both cases.
        val notificationText = if (hint.isP2PChat) hint.senderName else hint.roomTitle

        val imService = JcfServiceManager.getInstance().getImNotificationPresenter()
        // notificationId and type are constants here, so P2P and group hints get the same id of 1
        // and the PERSISTENT_GROUP_CHAT type. Only uri and messageId tell them apart.
        val notificationData = ImNotificationData(
                title = notificationText,
                msgText = alertText,
                notificationId = 1,
                uri = hint.roomUri,
                messageId = hint.messageId,
                type = IMConversationType.PERSISTENT_GROUP_CHAT)
        // Only P2P messages are flagged to alert. Group room messages are posted with alert false.
        notificationData.alert = hint.isP2PChat

        // For P2P chat use the sender id, for group chat the avatar image of the room's bookmark
        if (hint.isP2PChat) {
            notificationData.avatarUri = hint.senderId
        } else {
            // If the room is not in the conversation list, or any link in the bookmark, avatar and
            // image chain is null, the safe calls leave imageBytes null.
            val teamsConversation = ConversationListManager.getInstance().findConversationByUri(hint.roomUri)
            val imgData = teamsConversation?.bookmark?.avatar?.imgInfo?.data
            notificationData.imageBytes = imgData
        }
        Logger.log(LoggerModule.IM, this, "postPushNotification", "Notification Title: $notificationText, Notification Content: $alertText")
        imService.showNotification(notificationData)
    }

    private class P2PImPushCallback : PushedP2PIMReceivedCallback() {

        /**
         * When overflow is true, the pushed plainText is dropped in favour of the localized
         * overflow text. Only the plaintext variants here and in the group callback record the
         * push time.
         */
        override fun OnPushedInstantMessageReceived(jid: String, plainText: String, overflow: Boolean) {
            PushTokenManager.logPushTime("OnPushedInstantMessageReceived")
            Logger.log(LoggerModule.IM, this, "OnPushedInstantMessageReceived", "jid:" + jid + ", overflow:" + overflow)
            val text = if (overflow) JabberApplication.get().getString(R.string.imp_push_overflow_text_notification) else plainText
            JcfServiceManager.getInstance().getImNotificationPresenter().showP2PMessageNotification(jid, text)
        }

        /**
         * The encrypted variant carries no text, so the presenter is given only the jid. overflow
         * is logged but has no effect.
         */
        override fun OnPushedAesInstantMessageReceived(jid: String, overflow: Boolean) {
            Logger.log(LoggerModule.IM, this, "OnPushedAesInstantMessageReceived", "jid:" + jid + ", overflow:" + overflow)
            JcfServiceManager.getInstance().getImNotificationPresenter().showEncryptedP2PNotification(jid)
        }

    }

    private class GroupChatImPushCallback : PushedGroupChatIMReceivedCallback() {

        /**
         * This uses the same overflow substitution as the P2P case, but the presenter also
         * receives the room.
         */
        override fun OnPushedGroupChatInstantMessageReceived(jid: String, plainText: String, room: String, overflow: Boolean) {
            PushTokenManager.logPushTime("OnPushedGroupChatInstantMessageReceived")
            Logger.log(LoggerModule.IM, this, "OnPushedGroupChatInstantMessageReceived", "jid:" + jid + ", room:" + room + ", overflow:" + overflow)
            val text = if (overflow) JabberApplication.get().getString(R.string.imp_push_overflow_text_notification) else plainText
            JcfServiceManager.getInstance().getImNotificationPresenter().showMessageNotification(jid, room, text)
        }

        /**
         * The encrypted group notification is keyed only by room. The jid and overflow values
         * appear in the log alone.
         */
        override fun OnPushedAesGroupChatInstantMessageReceived(jid: String, room: String, overflow: Boolean) {
            Logger.log(LoggerModule.IM, this, "OnPushedAesGroupChatInstantMessageReceived", "jid:" + jid + ", room:" + room + ", overflow:" + overflow)
            JcfServiceManager.getInstance().getImNotificationPresenter().showEncryptedNotification(room)
        }
    }

    private class GroupChatInvitationPushCallback : PushedGroupChatInvitationReceivedCallback() {

        /**
         * The text is chosen before logging, so the log shows the overflow string, not the pushed
         * invite, when overflow is set. room is logged but not passed to the presenter.
         */
        override fun OnPushedGroupChatInvitationReceived(jid: String, room: String, inviteText: String, overflow: Boolean) {
            val text = if (overflow) JabberApplication.get().getString(R.string.imp_push_overflow_invite_notification) else inviteText
            Logger.log(LoggerModule.IM, this, "OnPushedGroupChatInvitationReceived", "jid:" + jid + ", room:" + room + ", overflow:" + overflow + ", inviteText:" + text)
            JcfServiceManager.getInstance().getImNotificationPresenter().showGroupChatInviteNotification(jid, text)
        }
    }

    private class ImCmdPushCallback : PushedIMCmdReceivedCallback() {

        /**
         * cmdID is forwarded unchanged as a Long alongside the jid.
         */
        override fun OnPushedIMCmdReceived(jid: String, cmdID: Long) {
            Logger.log(LoggerModule.IM, this, "OnPushedIMCmdReceived", "jid:" + jid + ", cmdID:" + cmdID)
            JcfServiceManager.getInstance().getImNotificationPresenter().showImCmdNotification(jid, cmdID)
        }
    }

    private class AftPushCallback : PushedAftReceivedCallback() {

        override fun OnPushedAftReceived(jid: String) {
            Logger.log(LoggerModule.IM, this, "OnPushedAftReceived", "jid:" + jid)
            JcfServiceManager.getInstance().getImNotificationPresenter().showFileSentP2PNotification(jid)
        }
    }

    private class GroupChatAftPushCallback : PushedGroupChatAftReceivedCallback() {

        /**
         * The callback receives room before jid, but the presenter takes jid first. Keep the order
         * when editing this call.
         */
        override fun OnPushedGroupChatAftReceived(room: String, jid: String) {
            Logger.log(LoggerModule.IM, this, "OnPushedGroupChatAftReceived", "jid:" + jid + ",room:" + room)
            JcfServiceManager.getInstance().getImNotificationPresenter().showFileSentNotification(jid, room)
        }
    }

    private class J2JCallPushCallback : PushedJ2JCallReceivedCallback() {
        /**
         * This only logs. The from value is unused and no notification is shown.
         */
        override fun OnPushedJ2JCallReceived(id: String, from: String) {
            Logger.log(LoggerModule.IM, this, "OnPushedJ2JCallReceived", "id:$id receive a J2J call push")
        }
    }

    private class TerminatingPushCallback : PushedTerminatingReceivedCallback() {

        override fun OnPushedTerminatingReceived(domain: String) {
            // Gated by the IM config flag. When it is false, both the notification and the
            // telemetry event are skipped.
            if(!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isUnreadMessageDeleteAlert()) {
                Logger.log(LoggerModule.IM, this, "OnPushedTerminatingReceived", "ignore this pushed message for config key is false.")
                return
            }
            Logger.log(LoggerModule.IM, this, "OnPushedTerminatingReceived", "domain: $domain")
            NotificationHelper.showPushTerminatingNotification(JabberApplication.get())
            TelemetryReporter.sendEventWithValue("im_push", "receive_im_push_notification", "terminating")
        }
    }

    private class TerminatedPushCallback : PushedTerminatedReceivedCallback() {

        /**
         * Unlike terminating pushes, this path has no config check. Every terminated push shows a
         * notification and reports telemetry, and reason appears only in the log.
         */
        override fun OnPushedTerminatedReceived(domain: String, reason: String) {
            Logger.log(LoggerModule.IM, this, "OnPushedTerminatedReceived", "domain:" + domain + ", reason:" + reason)
            NotificationHelper.showPushTerminatedNotification(JabberApplication.get())
            TelemetryReporter.sendEventWithValue("im_push", "receive_im_push_notification", "terminated")
        }
    }
}
