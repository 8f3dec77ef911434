package com.cisco.jabber.im.htmlchat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.compat.ActivityFinder
import app.startup.DialogUtils
import app.startup.ToastHelper
import app.ui.dialog.BottomSheetMenu
import com.cisco.im.intune.R
import com.cisco.jabber.im.chat.PreviewBitmapActivity
import com.cisco.jabber.im.chat.PreviewGIFActivity
import com.cisco.jabber.im.chat.filetransfer.FileTransferInfo
import com.cisco.jabber.im.chat.preview.FullScreenPreviewActivity
import com.cisco.jabber.service.ecm.EcmBrowserActivity
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.service.im.data.AdvancedFileMsg
import com.cisco.jabber.service.im.data.IChatMsg
import com.cisco.jabber.service.im.data.InstantParticipantMsg
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.FileIconResolver
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.NetworkUtils
import org.greenrobot.eventbus.EventBus
import java.io.File

object FileActionUtil {
    private fun sendFileMessage(group: IMConversation?, fileInfo: FileTransferInfo) {
        if (fileInfo.id.isNotEmpty() && !fileInfo.localPath.isNullOrEmpty()) {
            group?.acceptFileTransfer(fileInfo.id, fileInfo.localPath)
        }
    }

    private fun cancelTransfer(group: IMConversation?, tag: String) {
        group?.cancelFile(tag)
    }

    private fun declineFile(group: IMConversation?) {
        group?.declineFile()
    }

    private fun shareFileMessage(context: Context, message: AdvancedFileMsg) {
        val filePath = message.localPath
        val filePaths = ArrayList<CharSequence>()
        if (!filePath.isNullOrEmpty() && !message.isDeleted) {
            filePaths.add(filePath)
            EventBus.getDefault().post(filePaths)
        } else {
            ToastHelper.makeErrorToastFromResource(
                context,
                R.string.file_has_deleted, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun findFileMessage(msg: IChatMsg?, tag: String?): FileTransferInfo? {
        if (msg is AdvancedFileMsg) {
            val fileTransferInfos = msg.files
            var i = 0
            val j = fileTransferInfos.size
            while (i < j) {
                val fileTransferInfo = fileTransferInfos[i]
                if (TextUtils.equals(fileTransferInfo.id, tag)) {
                    return fileTransferInfo
                }
                i++
            }
        }
        return null
    }

    private fun openFilePreview(activity: Activity, fileInfo: FileTransferInfo, chatRoomInfo: String?, msgId: String?) {
        if (fileInfo.isAftTransfer() || fileInfo.isP2pTransfer()) {
            if (FileIconResolver.isGifFile(fileInfo.localPath) || FileIconResolver.isImageFile(fileInfo.localPath)) {
                startPreviewActivity(activity, fileInfo)
            } else {
                openFile(activity, fileInfo)
            }
        } else {
            if (FileUtils.isEcmType(fileInfo.type)) {
                EcmBrowserActivity.start(
                    activity,
                    fileInfo.fileName,
                    fileInfo.id,
                    msgId ?: "",
                    chatRoomInfo ?: ""
                )
            } else {
                FullScreenPreviewActivity.startPreview(
                    activity,
                    chatRoomInfo ?: "",
                    msgId ?: "",
                    fileInfo.id
                )
            }
        }
    }

    private fun acceptFile(activity: Context, group: IMConversation?, fileMessage: FileTransferInfo): Boolean {
        if (ChatUtils.checkNotConnectedAndToast(activity)) {
            return true
        }
        val availableBytes = JabberFilesManager.getInstance().receivedFilesDirFile.freeSpace
        if (fileMessage.fileSize > availableBytes || ChatUtils.bytesToMegabytes(availableBytes) < 10) {
            val titleId: Int = if (fileMessage.isAftTransfer()) {
                R.string.filetransfer_download_big_size_file_notification_title
            } else {
                R.string.filetransfer_receive_big_size_file_notification_title
            }
            val messageId: Int = if (fileMessage.isAftTransfer()) {
                R.string.filetransfer_no_enough_space_aft_string
            } else {
                R.string.filetransfer_no_enough_space_string
            }
            DialogUtils.showMessage(activity,
                activity.getString(titleId),
                activity.getString(messageId))
            return true
        }
        if (NetworkUtils.isMobileDataConnected() && ChatUtils.bytesToMegabytes(fileMessage.fileSize) >= 5) {
            val titleId: Int = if (fileMessage.isAftTransfer()) {
                R.string.filetransfer_download_big_size_file_notification_title
            } else {
                R.string.filetransfer_receive_big_size_file_notification_title
            }
            val messageId: Int = if (fileMessage.isAftTransfer()) {
                R.string.filetransfer_download_big_size_file_notification_string
            } else {
                R.string.filetransfer_receive_big_size_file_notification_string
            }
            DialogUtils.showDismissableMessage(activity,
                activity.getString(titleId),
                activity.getString(messageId),
                R.string.filetransfer_big_size_file_notificaiton_continue
            ) { _, _ -> sendFileMessage(group, fileMessage) }
            return true
        }
        return false
    }

    private fun openFile(context: Context, fileInfo: FileTransferInfo) {
        if (fileInfo.mimeType != null) {
            JabberFilesManager.copyToMediaStore(context, File(fileInfo.mimeType))
        }
    }

    private fun startPreviewActivity(context: Context, fileInfo: FileTransferInfo) {
        val intent: Intent = if (FileIconResolver.isGifFile(fileInfo.localPath)) {
            Intent(context, PreviewGIFActivity::class.java)
        } else {
            Intent(context, PreviewBitmapActivity::class.java)
        }
        intent.putExtra("filepath", fileInfo.mimeType)
        ContextCompat.startActivity(ActivityFinder.findActivity(context), intent, null)
    }

    /**
     * @param activity - context instance
     * @param group - conversation
     * @param triple - Triple<String, String, String>
     *        first - event
     *        second - button tag
     *        third - msgId
     */
    fun handleFileClick(activity: Activity?, group: IMConversation?, triple: Triple<String, String, String?>) {
        // tag is not a msgId for Accept action
        val (event, tagOrItemId, msgId) = triple

        val msg = group?.getChatMessage(msgId) ?: return
        val fileInfo = findFileMessage(msg, tagOrItemId) ?: return

        activity?.run {
            when (event) {
                "FILE_DECLINE_CLICK" -> {
                    declineFile(group)
                    return
                }
                "FILE_ACCEPT_CLICK" -> if (!acceptFile(this, group, fileInfo)) {
                    sendFileMessage(group, fileInfo)
                }
                "FILE_PREVIEW_CLICK" -> openFilePreview(this, fileInfo, group.uri, msgId)
                "FILE_STOP_CLICK" -> cancelTransfer(group, tagOrItemId)
            }
        }
    }

    fun showFileActionDialog(context: Context, message: InstantParticipantMsg<*>) {
        val builder = BottomSheetMenu.Builder(context)
        if (message !is AdvancedFileMsg) return
        if (message.getType() == IChatMsg.MessageTypes.RECEIVE_ADVANCED_FILE_MESSAGE) {
            if (message.isCompleted && !message.isDeleted) {
                builder.addStringItem(R.string.forward)
            }
        } else if (message.getType() == IChatMsg.MessageTypes.SEND_ADVANCED_FILE_MESSAGE) {
            if (!message.isDeleted) {
                builder.addStringItem(R.string.forward)
            }
        }

        builder.setListenerFunction { _, which ->
            when (which) {
                R.string.forward -> shareFileMessage(context, message)
            }
        }
        builder.build()
    }
}
