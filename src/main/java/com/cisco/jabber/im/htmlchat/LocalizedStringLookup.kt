/*
 * Turns the chat view's LocalizedStringIds identifiers into display text taken from the Android
 * app's string resources. A fixed, read-only map pairs each identifier with a string resource id,
 * and getLocalizedString is the single entry point that consults it. The None identifier yields an
 * empty string. An identifier with no entry in the map is logged and yields a fixed placeholder.
 * Any other identifier is read through the application object's getString, so the text follows the
 * app's current resource configuration. The only shared state is the map, built once when the
 * object is first used and never modified afterwards.
 */
package com.cisco.jabber.im.htmlchat

import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.commonheadmodule.LocalizedStringIds
import com.cisco.jabber.utils.Logger

/**
 * A Kotlin object is a single instance initialised on first access, so the map below is built once
 * and then shared by all callers.
 */
object LocalizedStringLookup {
    /**
     * Each identifier needs an entry here to resolve to real text; an identifier left out falls
     * through to the logged placeholder in getLocalizedString rather than failing.
     * ToolTipFileCancel is listed twice, first with R.string.cancel and later with
     * R.string.tool_tip_file_cancel; mapOf keeps the last pair for a repeated key, so lookups
     * return tool_tip_file_cancel. Reordering those two lines would change which text is shown.
     * The R.string values are generated resource constants, so renaming or removing a resource
     * breaks compilation here instead of at lookup time.
     */
    private val resourceIdByStringId: Map<LocalizedStringIds, Int> = mapOf(
        LocalizedStringIds.NewMessages to R.string.imp_chat_new_messages_indicator_text,
        LocalizedStringIds.LockedToBottomTooltipText to R.string.locked_to_bottom_tooltip,
        LocalizedStringIds.You to R.string.you,
        LocalizedStringIds.Today to R.string.today,
        LocalizedStringIds.Yesterday to R.string.yesterday,
        LocalizedStringIds.Delete to R.string.delete,
        LocalizedStringIds.MessageRoomCreatedBySelf to R.string.message_room_created_by_self,
        LocalizedStringIds.MessageRoomCreatedByOther to R.string.message_room_created_by_other,
        LocalizedStringIds.NewMessageTooltipText to R.string.new_message_tooltip,
        LocalizedStringIds.RoomAvatarChangedByYou to R.string.room_avatar_changed_by_you,
        LocalizedStringIds.NewReplies to R.string.new_replies,
        LocalizedStringIds.NewReplyTooltipText to R.string.new_replies_tooltip,
        LocalizedStringIds.RoomAvatarChangedByOther to R.string.room_avatar_changed_by_other,
        LocalizedStringIds.AnnouncementSetByYou to R.string.announcement_set_by_you,
        LocalizedStringIds.AnnouncementSetByOther to R.string.announcement_set_by_other,
        LocalizedStringIds.AnnouncementUnsetByYou to R.string.announcement_unset_by_you,
        LocalizedStringIds.AnnouncementUnsetByOther to R.string.announcement_unset_by_other,
        LocalizedStringIds.MessageConversationTitleUpdatedByYou to R.string.message_conversation_title_updated_by_you,
        LocalizedStringIds.MessageConversationTitleUpdatedByOther to R.string.message_conversation_title_updated_by_other,
        LocalizedStringIds.MessageParticipantJoined to R.string.message_participant_joined,
        LocalizedStringIds.MessageYouAddedParticipant to R.string.message_you_added_participant,
        LocalizedStringIds.MessageParticipantAddedYou to R.string.message_participant_added_you,
        LocalizedStringIds.MessageParticipantAdded to R.string.message_participant_added,
        LocalizedStringIds.MessageParticipantLeft to R.string.message_participant_left,
        LocalizedStringIds.MessageParticipantRemovedByYou to R.string.message_participant_removed_by_you,
        LocalizedStringIds.MessageParticipantRemovedYou to R.string.message_participant_removed_you,
        LocalizedStringIds.MessageParticipantRemoved to R.string.message_participant_removed,
        LocalizedStringIds.MessageRemoved to R.string.message_removed,
        LocalizedStringIds.MessageRemovedBySomeone to R.string.message_removed_by_someone,
        LocalizedStringIds.MessageCantBeDelivered to R.string.message_cant_be_delivered,
        LocalizedStringIds.SendMessagePolicyProhibits to R.string.send_message_policy_prohibits,
        LocalizedStringIds.InvitationDeclined to R.string.invitation_declined,
        LocalizedStringIds.ChatPolicyProhibits to R.string.chat_policy_prohibits,
        LocalizedStringIds.PersonOrDomainBlocked to R.string.person_or_domain_blocked,
        LocalizedStringIds.SendMessageInvalidContent to R.string.send_message_invalid_content,
        LocalizedStringIds.IMServerLoggingEnabled to R.string.im_server_logging_enabled,
        LocalizedStringIds.GroupChatRoomExpired to R.string.group_chat_room_expired,
        LocalizedStringIds.YouJoinGroupChat to R.string.you_join_group_chat,
        LocalizedStringIds.JoinGroupChat to R.string.join_group_chat,
        LocalizedStringIds.LeftGroupChat to R.string.left_group_chat,
        LocalizedStringIds.JoinTheShare to R.string.join_the_share,
        LocalizedStringIds.LeftTheShare to R.string.left_the_share,
        LocalizedStringIds.SentShareInvite to R.string.sent_share_invite,
        LocalizedStringIds.DeclineShareRequest to R.string.decline_share_request,
        LocalizedStringIds.MessageStateSending to R.string.msg_state_sending,
        LocalizedStringIds.MessageStateSendUnable to R.string.msg_state_send_unable,
        LocalizedStringIds.FileTransferCompleted to R.string.filetransfer_completed,
        LocalizedStringIds.FileTransferRemoteDeclined to R.string.filetransfer_declined_p2p,
        LocalizedStringIds.FileTransferFailed to R.string.filetransfer_failed_p2p,
        LocalizedStringIds.FileTransferCanceled to R.string.filetransfer_cancelled_p2p,
        LocalizedStringIds.WaitForAcceptance to R.string.filetransfer_waiting_for_acceptance,
        LocalizedStringIds.ToolTipFileCancel to R.string.cancel,
        LocalizedStringIds.MessageRemovedByTheirOwn to R.string.message_removed_by_their_own,
        LocalizedStringIds.MessageRemovedByYou to R.string.message_removed_by_you,
        LocalizedStringIds.QuteButtonTooltip to R.string.quote_button_tooltip,
        LocalizedStringIds.FlagButtonTooltip to R.string.flag_button_tooltip,
        LocalizedStringIds.UnFlagButtonTooltip to R.string.un_flag_button_tooltip,
        LocalizedStringIds.DeleteButtonTooltip to R.string.delete_button_tooltip,
        LocalizedStringIds.ResendButtonToolTip to R.string.resend,
        LocalizedStringIds.NoName to R.string.no_name,
        LocalizedStringIds.UploadFileError to R.string.upload_file_error,
        LocalizedStringIds.DownloadFileError to R.string.download_file_error,
        LocalizedStringIds.ToolTipFileTeamsDownload to R.string.download,
        LocalizedStringIds.ToolTipFileBrowse to R.string.tool_tip_file_browse,
        LocalizedStringIds.ToolTipFileShareButtonCopyLink to R.string.tool_tip_file_share_button_copy_link,
        LocalizedStringIds.ToolTipFileShareButtonRefresh to R.string.tool_tip_file_share_button_refresh,
        LocalizedStringIds.ToolTipFileShareButtonLinkCopied to R.string.tool_tip_file_share_button_link_copied,
        LocalizedStringIds.NoPermissionToAccessFile to R.string.no_permission_to_access_file,
        LocalizedStringIds.ReplyRemoved to R.string.reply_removed,
        LocalizedStringIds.ReplyRemovedByTheirOwn to R.string.reply_removed_by_their_own,
        LocalizedStringIds.ReplyRemovedByYou to R.string.reply_removed_by_you,
        LocalizedStringIds.ReplyRemovedBySomeone to R.string.reply_removed_by_someone,
        LocalizedStringIds.FileTransferFileTypeDisallowed to R.string.file_transfer_file_type_disallowed,
        LocalizedStringIds.FileTransferFileSizeExceedLimit to R.string.file_transfer_file_size_exceed_limit,
        LocalizedStringIds.FileTransferServiceUnavailable to R.string.file_transfer_service_unavailable,
        LocalizedStringIds.FileTransferFileZeroSize to R.string.file_transfer_file_zero_size,
        LocalizedStringIds.FileTransferWriteFileFailed to R.string.file_transfer_write_file_failed,
        LocalizedStringIds.FileTransferRemoteCreateFileFailed to R.string.file_transfer_remote_create_file_failed,
        LocalizedStringIds.FileTransferFileTransferPolicyFailed to R.string.file_transfer_file_transfer_policy_failed,
        LocalizedStringIds.FileTransferFileTransferNotSupported to R.string.file_transfer_file_transfer_not_supported,
        LocalizedStringIds.FileTransferFileTransferCapabilityFailed to R.string.file_transfer_file_transfer_capability_failed,
        LocalizedStringIds.FileTransferFileCanNotBeOpened to R.string.file_transfer_file_can_not_be_opened,
        LocalizedStringIds.FileTransferConnectionRefused to R.string.file_transfer_connection_refused,
        LocalizedStringIds.FileTransferUserDeclined to R.string.file_transfer_user_declined,
        LocalizedStringIds.FileTransferFileRemoteBlocked to R.string.file_transfer_file_remote_blocked,
        LocalizedStringIds.FileTransferFileTypeDisallowedDownload to R.string.file_transfer_file_type_disallowed_download,
        LocalizedStringIds.FileTransferFileNameTooLong to R.string.file_transfer_file_name_too_long,
        LocalizedStringIds.ToolTipFileJabberDownload to R.string.tool_tip_file_jabber_download,
        LocalizedStringIds.ToolTipFileDecline to R.string.tool_tip_file_decline,
        LocalizedStringIds.ToolTipFileAccept to R.string.tool_tip_file_accept,
        LocalizedStringIds.ToolTipFileCancel to R.string.tool_tip_file_cancel,
        LocalizedStringIds.FileTransferFileDeleted to R.string.file_transfer_file_deleted,
        LocalizedStringIds.ToolTipFileDownloadProgress to R.string.tool_tip_file_download_progress,
        LocalizedStringIds.WaitForUpload to R.string.wait_for_upload,
        LocalizedStringIds.WaitForSend to R.string.wait_for_send,
        LocalizedStringIds.ToolTipFileUploadProgress to R.string.tool_tip_file_upload_progress,
        LocalizedStringIds.Monday to R.string.monday,
        LocalizedStringIds.Tuesday to R.string.tuesday,
        LocalizedStringIds.Wednesday to R.string.wednesday,
        LocalizedStringIds.Thursday to R.string.thursday,
        LocalizedStringIds.Friday to R.string.friday,
        LocalizedStringIds.Saturday to R.string.saturday,
        LocalizedStringIds.Sunday to R.string.sunday,
        LocalizedStringIds.DeleteMessaege to R.string.delete_messages,
        LocalizedStringIds.FetchFailedHint to R.string.fetch_fail_hint,
        LocalizedStringIds.Retry to R.string.retry,
        LocalizedStringIds.Edited to R.string.edited,
        LocalizedStringIds.LastReply to R.string.last_reply,
        LocalizedStringIds.ConversationAcc to R.string.conversation_acc,
        LocalizedStringIds.ContactCardAcc to R.string.contact_card_acc,
        LocalizedStringIds.NewMessageButtonAcc to R.string.new_message_button_acc,
        LocalizedStringIds.LockToBottomButtonAcc to R.string.locked_to_bottom_button_acc
    )

    /**
     * Resolves one identifier in up to three steps: the None check, the map lookup, then the
     * resource read. For example, Today maps to R.string.today and returns that resource's text in
     * the current locale. The function never returns null; the unmapped case returns a fixed
     * string instead.
     */
    fun getLocalizedString(resourceId: LocalizedStringIds): String {
        // None is tested first, so it never reaches the application object, the map or the logger.
        // As a result it produces neither a log line nor the placeholder text.
        if (resourceId == LocalizedStringIds.None)
            return ""
        // The application object is fetched before the map lookup. It is therefore obtained even
        // when the identifier turns out to be unmapped and the object is never used.
        val context = JabberApplication.get()
        // The map returns null for any identifier not listed above. This includes None if the
        // early return were removed, since None has no entry.
        val resId = resourceIdByStringId[resourceId]
        // A null here means a missing mapping rather than a missing resource. Ids stored in the
        // map are resource constants, so a non-null value always refers to a string resource.
        if (resId == null) {
            // The log records the identifier's name in the IM module, which is the only trace that
            // a mapping is missing. The class and method arguments are just the tags that appear
            // on the log line.
            Logger.log(Logger.LoggerModule.IM, MessagesViewModel::class.java, "getLocalizedStringById", "Not translated resourceId: $resourceId")
            // The placeholder is a hard-coded English literal that does not come from resources,
            // so it is not translated. It is shown to the user in place of the missing text, and
            // callers cannot tell it apart from real text by the return value.
            return "Need Translation"
        }
        // getString reads the resource for the application's current configuration, so the same
        // identifier can return different text after a locale change. The map itself never
        // changes, but the returned strings can.
        return context.getString(resId)
    }
}
