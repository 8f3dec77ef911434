/*
 * Builds the bottom-sheet action menu for one chat message and runs the action the user picks.
 * showActionMenu chooses which items appear from the message's state and from what the active
 * conversation allows. The listener then maps each string resource id back to a private action.
 * Actions that reach the server check the connection first and only show a toast when offline;
 * copying to the clipboard needs no connection. Quote is handed off as an EventBus event, while
 * resend, delete and flag call the conversation object directly.
 */
package com.cisco.jabber.im.chat.messagelist

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.data.InstantParticipantMsg
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ClipboardUtils
import com.cisco.jabber.utils.Logger
import conversation.MessageIdHolder
import app.ui.dialog.BottomSheetMenu
import org.greenrobot.eventbus.EventBus
import app.teams.share.ForwardHelper

object ChatMessageActionUtils {
    /**
     * Copies the text as the message renders it for this context.
     */
    private fun copyText(context: Context, msg: InstantParticipantMsg<*>) {
        val message = msg.getText(context)
        ClipboardUtils.copyToClipboard(context, message)
    }

    private fun showDeleteDialog(context: Context, msg: InstantParticipantMsg<*>) {
        // Only the positive button deletes; the negative button does nothing and the dialog simply
        // closes.
        AlertDialog.Builder(context)
            .setTitle(R.string.delete_message)
            .setMessage(R.string.delete_message_confirm_text)
            .setPositiveButton(R.string.delete) { di, i ->
                deleteMessage(
                    context,
                    msg,
                    di,
                    i
                )
            }
            .setNegativeButton(R.string.cancel) { di: DialogInterface, i: Int ->
                onDeleteCancelled(di, i)
            }
            .show()
    }

    private fun deleteMessage(
        context: Context,
        message: InstantParticipantMsg<*>,
        di: DialogInterface,
        i: Int
    ) {
        // The connection is checked again here because it may drop while the dialog is open.
        if (ChatUtils.checkNotConnectedAndToast(context)) return
        // If no conversation matches the URI, the safe call skips the delete without any message.
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getConversationByUri(message.getConversationUri())
            ?.DeleteMessage(message.getMessageId())
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onDeleteCancelled(di: DialogInterface, i: Int) {
        // intentionally blank
    }

    @JvmStatic
    fun confirmDelete(context: Context, message: InstantParticipantMsg<*>) {
        // When offline, this shows a toast and no dialog.
        if (ChatUtils.checkNotConnectedAndToast(context)) return
        showDeleteDialog(context, message)
    }

    private fun forwardText(context: Context, msg: InstantParticipantMsg<*>) {
        val str: CharSequence = msg.getText(context)
        // The text is forwarded as a plain string, so any spans in the CharSequence are dropped.
        ForwardHelper.forward(context, str.toString())
    }

    private fun quote(msg: InstantParticipantMsg<*>) {
        Logger.info(
            Logger.LoggerModule.IM, this, "quote",
            "Conversation Uri: " + msg.getConversationUri() + ", Message Id:" + msg
                .getMessageId()
        )
        // Quoting never touches the conversation; whatever subscribes to MessageIdHolder receives
        // the id.
        EventBus.getDefault().post(MessageIdHolder(msg.getMessageId()))
    }

    private fun resend(msg: InstantParticipantMsg<*>) {
        Logger.info(
            Logger.LoggerModule.IM, this, "resend",
            "Conversation Uri: " + msg.getConversationUri() + ", Message Id:" + msg
                .getMessageId()
        )
        // If no conversation matches the URI, the retry is skipped without any message.
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getConversationByUri(msg.getConversationUri())
            ?.RetrySendMessage(msg.getMessageId())
    }

    @JvmStatic
    fun resendAction(context: Context, message: InstantParticipantMsg<*>) {
        if (ChatUtils.checkNotConnectedAndToast(context)) return
        resend(message)
    }

    @JvmStatic
    fun showActionMenu(context: Context, message: InstantParticipantMsg<*>) {
        // This may be null. Then quote, copy and delete are left out, but resend, flag and forward
        // can still appear.
        val conversation = JcfServiceManager
            .getInstance().getImServiceManager().getInstantMessageManager()
            .findActiveConversation(message.getConversationUri())

        val builder = BottomSheetMenu.Builder(context)

        // A failed message offers resend instead of flagging. Otherwise exactly one of flag or
        // unflag appears, and only when the mode check passes, chosen by the message's current
        // flag state.
        if (message.isFailed) {
            builder.addStringItem(R.string.resend)
        } else if (ChatUtils.isTeamsMode()) { // message flag
            if (message.isFlagged) {
                builder.addStringItem(R.string.unflag_message)
            } else {
                builder.addStringItem(R.string.flag_message)
            }
        }

        if (conversation != null && conversation.canQuote(message.getMessageId())) {
            builder.addStringItem(R.string.quote)
        }

        val str: CharSequence = message.getText(context)
        // Copy needs non-empty text and the conversation's permission, while forward needs only
        // non-empty text. A message with empty text therefore shows neither item, whatever the
        // conversation allows.
        if (str.isNotEmpty() && conversation != null && conversation.canCopyMessage(message.getMessageId())) {
            builder.addStringItem(R.string.copy_text)
        }
        if (str.isNotEmpty()) {
            builder.addStringItem(R.string.forward)
        }

        if (conversation != null && conversation.isDeletable(message.getMessageId())) {
            builder.addItem(R.string.delete, null, R.color.error_msg_color)
        }

        // Only ids of items added above can arrive here. Copy and delete have no connection guard
        // at this point: confirmDelete checks the connection itself, and copying is local.
        builder.setListenerFunction { _, id ->
            when (id) {
                R.string.copy_text -> copyText(context, message)
                R.string.delete -> confirmDelete(context, message)
                R.string.forward -> if (!ChatUtils.checkNotConnectedAndToast(context)) {
                    forwardText(context, message)
                }
                R.string.quote -> if (!ChatUtils.checkNotConnectedAndToast(context)) {
                    quote(message)
                }
                R.string.resend -> resendAction(context, message)
                R.string.flag_message, R.string.unflag_message -> if (!ChatUtils.checkNotConnectedAndToast(context)) {
                    toggleFlag(message)
                }
            }
        }
        builder.build()
    }

    private fun toggleFlag(msg: InstantParticipantMsg<*>) {
        Logger.info(
            Logger.LoggerModule.IM, this, "toggleFlag",
            "Conversation Uri: " + msg.getConversationUri() + ", Message Id:" + msg
                .getMessageId()
        )
        // The active conversation is looked up again at tap time, so if it has ended since the
        // menu opened, nothing happens.
        val imc = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().findActiveConversation(msg.getConversationUri())
        if (null != imc) {
            // The flag is toggled, not set, so a second tap reverses the first.
            imc.toggleMessageFlag(msg.getMessageId())
        }
    }
}
