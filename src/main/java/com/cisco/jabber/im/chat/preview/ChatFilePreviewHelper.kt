/*
 * Builds the flat list of previewable file attachments in one conversation and offers helpers to
 * share or open a local file and to sort file states. retrievePendingPreviewFiles walks each file
 * message and each file in it. It skips null and ECM-typed entries and pairs the list with the
 * position of the requested file. shareFile and openFile turn a path into a FileUtils content URI
 * and grant read permission to the app that receives it.
 */
package com.cisco.jabber.im.chat.preview

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.MimeUtils
import java.io.File
import kotlin.jvm.JvmStatic

class ChatFilePreviewHelper {

    companion object {

        /**
         * Returns -1 and null when the conversation, its instance or its file message list is
         * missing; otherwise returns the matching file's position (0 if none matches) and the
         * list. Example: message A holds a1 and a2, message B holds b1; asking for B/b1 gives 2.
         */
        @JvmStatic
        fun retrievePendingPreviewFiles(conversationId: String, msgId: String, fileId: String): Pair<Int, List<PreviewFile>?> {
            val conversationService =
                    JcfServiceManager.getInstance().getImServiceManager()
            val imConversation = conversationService.getConversation(conversationId) ?: return -1 to null
            val previewFiles: MutableList<PreviewFile> = mutableListOf()
            var curIndex = 0
            val conversation = imConversation.conversationInstance ?: return -1 to null
            val messages = conversation.allFileMessages ?: return -1 to null
            for (i in 0 until messages.size().toInt()) {
                val message = messages[i]
                val fileList = message.fileList ?: continue
                for (j in 0 until fileList.size().toInt()) {
                    val fileInfo = fileList[j] ?: continue

                    // ECM-typed files take no position, so later files shift down by one.
                    if (FileUtils.isEcmType(fileInfo.type)) {
                        continue
                    }

                    val thumbnail = fileInfo.thumbnail?.let {
                        PreviewFileThumbnail("", it.thumbnailPath, it.width, it.height, it.imgInfo)
                    }

                    // create the file previewer..
                    val filePreview = if (fileInfo.hasThumbnail) conversation.CreateFilePreviewer(message.id, fileInfo.id) else null

                    // check for the file id match if there is requested one
                    if (TextUtils.equals(message.id, msgId) && TextUtils.equals(fileId, fileInfo.id)) {
                        // Read before the add, so the size equals the position this entry is about
                        // to take; if the ids match more than once, the last match wins.
                        curIndex = previewFiles.size
                    }
                    Logger.log(Logger.LoggerModule.IM,
                    this, "retrievePendingPreviewFiles", "msgId: ${message.id} fileId: ${fileInfo.id} displayName: ${fileInfo.displayName}")

                    // The fourth argument is also read before the add, so each entry's index
                    // equals its list position; each file gets its own DownloadHelper bound to
                    // this conversation.
                    previewFiles.add(PreviewFile(fileInfo.displayName,
                            message.id,
                            fileInfo.id,
                            previewFiles.size,
                            MimeUtils.getContentType(fileInfo.displayName),
                            fileInfo.localPath,
                            fileInfo.remotePath,
                            thumbnail,
                            fileInfo.hasThumbnail,
                            fileInfo.type,
                            filePreview,
                            DownloadHelper(conversation, fileInfo)))
                }
            }
            return curIndex to previewFiles
        }

        /**
         * ACTION_SEND through a chooser; the read-URI flag lets the chosen app open the content
         * URI.
         */
        fun shareFile(activity: Activity, mimeType: String, filePath: String) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val fileUri = FileUtils.getFileUri(activity, File(filePath))
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            shareIntent.type = mimeType
            IntentUtils.launchIntent(activity, Intent.createChooser(shareIntent, JabberApplication.getInstance().getString(R.string.share_using)))
        }

        fun openFile(activity: Activity, mimeType: String, filePath: String) {
            FileUtils.openFileWithChooser(activity, FileUtils.getFileUri(activity, File(filePath)), mimeType, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        /**
         * True only for the five listed download-side states; null and all other states give
         * false.
         */
        fun isDownloadState(state: AdvancedFileState?): Boolean =
            when (state) {
                null -> false
                AdvancedFileState.NewCommingFile -> true
                AdvancedFileState.WaitToDownload -> true
                AdvancedFileState.DownloadProgress -> true
                AdvancedFileState.DownloadCompleted -> true
                AdvancedFileState.DownloadFailed -> true
                else -> false
            }
    }


}
