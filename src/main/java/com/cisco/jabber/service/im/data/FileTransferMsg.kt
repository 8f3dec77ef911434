/*
 * Models a file-transfer chat message and turns its state into display text. Subclasses supply the
 * state flags. getTransferDisplayText takes a string resource from getStatusTextResId, which
 * checks those flags in a fixed order and hands failures to getErrorTextResId. It then fills in
 * the sender name, the size limit or the deleted wording. maxFileSize stays 0 until updateUri
 * finds the conversation.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferErrorType
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils

abstract class FileTransferMsg(msg: AdvancedFileMessage) : InstantParticipantMsg<AdvancedFileMessage>(msg) {
    var isReceived = false

    var isSending = false

    var errorType: FileTransferErrorType? = null

    var fileUrl: String? = null

    var maxFileSize: Long = 0
        private set

    var isDeleted = false

    /**
     * True for a transfer through the server (AFT) rather than peer to peer.
     */
    var isAftTransfer = false

    /**
     * Runs the base update first, then looks up the conversation by uri. If none is found, apply
     * is skipped and maxFileSize keeps its value, 0 by default, which the too-large text would
     * then show.
     */
    override fun updateUri(uri: String, type: IMConversationType) {
        super.updateUri(uri, type)
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getConversationByUri(uri)?.apply {
            maxFileSize = GetMaxFileSize()
        }
    }

    /**
     * True only when the transfer is both completed and deleted.
     */
    private val isDeletedOrNotReceived: Boolean
        get() = isCompleted and isDeleted

    /**
     * The first when branch wins. A pending send always formats the sender name, and the
     * completed-and-deleted check runs only when neither earlier branch matched. Example: a
     * completed, deleted transfer with isReceived true shows tap-to-download rather than the
     * completed text.
     */
    fun getTransferDisplayText(context: Context): String {
        val textResId = getStatusTextResId()
        return when {
            isSendPending -> context.getString(textResId, JabberUtils.truncateForDisplay(senderName))
            textResId == R.string.filetransfer_file_too_large -> context.getString(textResId, ChatUtils.formatFileSize(maxFileSize))
            else -> if (isDeletedOrNotReceived) {
                if (isReceived) context.getString(R.string.filetransfer_tap_to_download) else context.getString(R.string.filetransfer_deleted)
            } else context.getString(textResId)
        }
    }

    abstract val isCollision: Boolean

    abstract val isCompleted: Boolean

    abstract val isTransferFailed: Boolean

    abstract val isInProgress: Boolean

    abstract val isSendPending: Boolean

    abstract val isWaitingForAcceptance: Boolean

    /**
     * For cancel and decline errors, isReceived false gives the p2p text, and isReceived true with
     * isSending false gives the download-cancelled text. When both are true, the if chain is left
     * without a return and the upload-cancelled return at the end is used. Any other errorType,
     * null included, reaches the generic failure branch.
     */
    private fun getErrorTextResId(): Int {
        val userCancel = errorType == FileTransferErrorType.UserCancel
        if (userCancel || errorType == FileTransferErrorType.RemoteCancel) {
            if (isReceived) {
                if (!isSending) return R.string.filetransfer_download_cancelled_aft
            } else return R.string.filetransfer_cancelled_p2p
        } else if (errorType == FileTransferErrorType.UserDeclined ||
                errorType == FileTransferErrorType.RemoteDeclined ||
                errorType == FileTransferErrorType.FileDeclined) {
            if (isReceived) {
                if (!isSending) return R.string.filetransfer_download_cancelled_aft
            } else return R.string.filetransfer_declined_p2p
        } else if (errorType == FileTransferErrorType.TransferFileTypeDisallowed) {
            return R.string.filetransfer_type_disallow
        } else if (errorType == FileTransferErrorType.FileSizeExceedLimit) {
            return R.string.filetransfer_file_too_large
        } else if (errorType == FileTransferErrorType.FileNameTooLong) {
            return R.string.filetransfer_file_name_too_long
        } else {
            return if (isReceived) (if (isSending) R.string.filetransfer_upload_failed_aft else R.string.filetransfer_download_failed_aft)
            else R.string.filetransfer_failed_p2p
        }
        // Cancelled or declined transfers that were being sent
        return R.string.filetransfer_upload_cancelled_aft
    }

    /**
     * The first true flag decides, so a transfer that is both in progress and failed shows the
     * sending or receiving text. With no flag set, the empty string resource is returned.
     */
    private fun getStatusTextResId(): Int {
        return when {
            isSendPending -> R.string.filetransfer_send_file
            isInProgress -> {
                if (isSending) R.string.filetransfer_sending_file else R.string.filetransfer_receiving_file
            }
            isCollision -> R.string.filetransfer_collision
            isCompleted -> R.string.filetransfer_completed
            isTransferFailed -> getErrorTextResId()
            isWaitingForAcceptance -> R.string.filetransfer_waiting_for_acceptance
            else -> R.string.empty_string
        }
    }
}
