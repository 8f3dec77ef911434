/*
 * Models a file transfer chat message whose state flags are derived from the last reported
 * transfer event and error type, combined with the send or receive direction from the base class.
 * updateFrom copies transfer fields from a newer message of the same class, after which the
 * derived getters reflect the new state. getType picks the send or receive type by direction.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferErrorType
import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferEventType
import com.cisco.jabber.utils.FileIconResolver
import com.cisco.jabber.utils.Logger

/**
 * The FileTransferChatMsg entity represents a message from or to the current user about a file transfer
 */
@Deprecated("Unused in common head")
class FileTransferChatMsg protected constructor(msg: AdvancedFileMessage) : FileTransferMsg(msg) {
    private var eventType: FileTransferEventType? = null
    var filePath: String? = null
        private set
    var totalSize: Long = 0
        private set
    private var transferredSize: Long = 0
    private var fileSize: String? = null
    var fileName: String? = null
        private set
    fun isFinished(): Boolean {
        // A sent file counts as finished right away; a received one only once completed. Deleted
        // transfers never count.
        return (isSending || isCompleted) && !isDeleted
    }

    /**
     * For a received file, WAIT_TO_SEND counts as completed as well as TRANSFER_COMPLETE.
     */
    override val isCompleted: Boolean
        get() = eventType === FileTransferEventType.TRANSFER_COMPLETE || (isReceived && eventType === FileTransferEventType.WAIT_TO_SEND)

    override val isWaitingForAcceptance: Boolean
        get() = !isReceived && (eventType === FileTransferEventType.WAIT_TO_SEND || eventType === FileTransferEventType.WAIT_FOR_ACCEPTANCE)

    override val isInProgress: Boolean
        get() {
            var inProgress = eventType === FileTransferEventType.TRANSFER_PROGRESS || eventType === FileTransferEventType.TRANSFER_ACCEPTED
            // Waits for download or upload also count as progress on the receiving side; on the
            // sending side they do not.
            if (isReceived) {
                inProgress = inProgress or (eventType === FileTransferEventType.WAIT_TO_DOWNLOAD
                        || eventType === FileTransferEventType.WAIT_TO_UPLOAD)
            }
            return inProgress
        }
    override val isSendPending: Boolean
        get() = eventType === FileTransferEventType.NEW_INCOMING_TRANSFER
    override val isTransferFailed: Boolean
        get() = eventType === FileTransferEventType.TRANSFER_DISCONNECT

    override val isCollision: Boolean
        get() = eventType === FileTransferEventType.TRANSFER_COLLISION
    /**
     * Percent of totalSize already transferred, truncated to an integer; TRANSFER_COMPLETE forces
     * 100 and a zero total gives 0. Example: 250 of 1000 bytes gives 25.
     */
    val progress: Int
        get() = if (eventType === FileTransferEventType.TRANSFER_COMPLETE) {
            100
        } else if (totalSize > 0) {
            (transferredSize.toFloat() * 100f / totalSize.toFloat()).toInt()
        } else 0

    /**
     * Cancelled and declined both require a disconnect event, then split on the error type.
     */
    val isCancelled: Boolean
        get() = isTransferFailed && (errorType === FileTransferErrorType.UserCancel
                || errorType === FileTransferErrorType.RemoteCancel)
    val isDeclined: Boolean
        get() = isTransferFailed && (errorType === FileTransferErrorType.FileDeclined
                || errorType === FileTransferErrorType.UserDeclined
                || errorType === FileTransferErrorType.RemoteDeclined)

    val isImageFile: Boolean
        get() {
            val fileUrl = this.fileUrl
            // An image preview needs a non-null URL, an image file type and a finished transfer.
            return fileUrl != null && FileIconResolver.isImageFile(fileUrl) && isFinished()
        }
    val isMediaFile: Boolean
        get() = FileIconResolver.isImageFile(fileUrl) && isFinished()

    override fun getDisplayText(context: Context): String {
        return getTransferDisplayText(context)
    }

    override fun getType(): IChatMsg.MessageTypes {
        return if (isSending) {
            IChatMsg.MessageTypes.SEND_FILE_TRANSFER_MESSAGE
        } else IChatMsg.MessageTypes.RECEIVE_FILE_TRANSFER_MESSAGE
    }

    fun getFileSize(): String? {
        Logger.log(Logger.LoggerModule.IM, this, "getFileSize", "File Size: %s", fileSize)
        return fileSize
    }

    public override fun updateFrom(message: IChatMsg) {
        super.updateFrom(message)
        // The base call always updates the timestamp; transfer fields are copied only from another
        // FileTransferChatMsg, and any other message type leaves them unchanged.
        if (message is FileTransferChatMsg) {
            fileSize = message.fileSize
            transferredSize = message.transferredSize
            fileUrl = message.fileUrl
            fileName = message.fileName
            errorType = message.errorType
            eventType = message.eventType
        }
    }
}
