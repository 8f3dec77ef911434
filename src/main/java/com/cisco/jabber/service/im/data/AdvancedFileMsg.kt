/*
 * Wraps an advanced file-transfer message for the chat list and reads its transfer status from the
 * first entry of the message's file list. The init block takes the file name, URL, state, error
 * type and content type from that entry, so a message with no files keeps every one of these null.
 * The status properties then classify the current AdvancedFileState, with some answers depending
 * on whether the message was received. updateFrom copies all of this from a newer AdvancedFileMsg,
 * including its rendered text, so the display follows the latest state.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import android.text.Spannable
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.im.chat.filetransfer.FileTransferInfo
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ActivityUtils
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.IMPUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.mention.MentionHtml
import java.io.File

class AdvancedFileMsg(msg: AdvancedFileMessage) : FileTransferMsg(msg) {
    private var text = msg.plainText ?: ""

    /**
     * Gets files associated with this message.
     *
     * @return list of file info
     */
    var files: List<FileTransferInfo> = ChatUtils.toFileTransferInfos(msg.fileList)
        private set

    private var spannedText: Spannable? = null
    private var cachedLabel: String? = null

    private var fileName: String? = null
    private var state: AdvancedFileState? = null
    var localPath: String? = null
        private set
    private var contentType: SharedContentType? = null

    init {
        if (files.isNotEmpty()) {
            val info = files[0]
            fileName = info.mimeType
            var url = info.localPath
            if (!TextUtils.isEmpty(url)) {
                fileUrl = url
            } else {
                url = info.localPath
                fileUrl = url
            }
            state = info.state
            // A completed upload or download refreshes the current activity while the message is
            // built, but only when the IM config enables refresh-on-complete; building the object
            // therefore has a UI side effect.
            if ((state == AdvancedFileState.UploadCompleted || state == AdvancedFileState.DownloadCompleted)
                    && JcfServiceManager.getInstance().getConfigManager().getImDelegate().isRefreshOnTransferCompleteEnabled()) {
                ActivityUtils.refreshActivity(JabberApplication.getCurrentActivity())
            }
            isAftTransfer = info.isAftTransfer()
            // If there is no slash, or fileName is null, index is -1 and substring(0, 0) gives an
            // empty prefix; for "a/b", index is 1 and the prefix is "a/".
            val index = fileName?.lastIndexOf("/") ?: - 1
            val localPath = fileName?.substring(0, index + 1) + fileUrl
            this.localPath = localPath
            // A flag already set by the base class stays set; otherwise an outgoing message from
            // self counts as sending.
            if (!isSending) {
                isSending = isSelf
            }
            errorType = info.fileTransferErrorType
            // Checks the filesystem when the message is built (updateFrom takes the newer
            // message's result): it counts as deleted when localPath is empty or no file exists there.
            isDeleted = !(!TextUtils.isEmpty(localPath) && File(localPath).exists())
            contentType = info.type
        }
    }

    private fun toSpannable(rawContent: String): Spannable? {
        return if (!TextUtils.isEmpty(rawContent)) {
            MentionHtml.htmlToDisplaySpannable(rawContent, JabberApplication.get())
        } else {
            null
        }
    }

    /**
     * Renders the text on first call and caches it; empty text gives null, and null is never
     * cached, so later calls try again.
     */
    fun buildSpannedText(): Spannable? {
        if (spannedText == null) spannedText = toSpannable(text)
        return spannedText
    }

    /**
     * The status icon of an outgoing file shows a failed transfer.
     */
    val isStatusIconVisible: Boolean
        get() = isTransferFailed

    override val isCollision: Boolean
        get() = false

    /**
     * A received message in WaitToUpload counts as completed, and isInProgress also returns true
     * for that same case.
     */
    override val isCompleted: Boolean
        get() = state == AdvancedFileState.DownloadCompleted
                || state == AdvancedFileState.UploadCompleted
                || (isReceived && state == AdvancedFileState.WaitToUpload)


    override val isTransferFailed: Boolean
        get() = state == AdvancedFileState.DownloadFailed || state == AdvancedFileState.UploadFailed

    override val isInProgress: Boolean
        get() {
            var result = (state == AdvancedFileState.DownloadProgress
                    || state == AdvancedFileState.UploadProgress
                    || state == AdvancedFileState.TransferAccepted)

            // The two waiting states count as in progress only for received messages; for outgoing
            // ones they are reported by isWaitingForAcceptance instead.
            if (isReceived) {
                result = (result || (state == AdvancedFileState.WaitToDownload
                                    || state == AdvancedFileState.WaitToUpload))
            }

            return result
        }

    override val isSendPending: Boolean
        get() = state == AdvancedFileState.NewCommingFile

    /**
     * Only outgoing messages can wait for acceptance, and WaitToUpload counts as waiting here.
     */
    override val isWaitingForAcceptance: Boolean
        get() = !isReceived && (state == AdvancedFileState.WaitForAcceptance || state == AdvancedFileState.WaitToUpload)

    override fun getDisplayText(context: Context): String {
        // Screen captures get a fixed label built from the truncated sender name; every other
        // content type uses the shared transfer text.
        return if (contentType == SharedContentType.ScreenCap) {
            context.getString(R.string.filetransfer_receive_screencapture, JabberUtils.truncateForDisplay(senderName))
        } else {
            getTransferDisplayText(context)
        }
    }

    override fun getType(): IChatMsg.MessageTypes {
        return if (isSelf) {
            IChatMsg.MessageTypes.SEND_ADVANCED_FILE_MESSAGE
        } else {
            IChatMsg.MessageTypes.RECEIVE_ADVANCED_FILE_MESSAGE
        }
    }

    override fun updateFrom(message: IChatMsg) {
        super.updateFrom(message)
        if (message is AdvancedFileMsg) {
            text = message.text
            files = message.files
            // Takes the newer message's rendered text, building it there if needed, so this object
            // does not parse the same text again.
            spannedText = message.buildSpannedText()
            // The cached label is cleared because it may have been derived from the old state.
            cachedLabel = null
            errorType = message.errorType
            state = message.state
            fileName = message.fileName
            localPath = message.localPath
            isDeleted = message.isDeleted
            fileUrl = message.fileUrl
            contentType = message.contentType
        }
    }

    companion object
}
