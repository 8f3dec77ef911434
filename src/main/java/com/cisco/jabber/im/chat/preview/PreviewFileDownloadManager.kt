/*
 * Downloads message preview files into the download cache directory and keeps one task per file
 * id. startDownload creates a DownloadTask, stores it in downloadTasks and runs it. The task
 * builds the target path on the IO dispatcher, then on the main thread attaches a DownloadObserver
 * and asks the conversation to download. The observer posts FileTransferInfo events for progress
 * and completion, and removes itself and its map entry when the state reaches DownloadCompleted or
 * DownloadFailed. onSignOut detaches every stored task's observer and empties the map.
 */
package com.cisco.jabber.im.chat.preview

import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfoObserver
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

object PreviewFileDownloadManager {

    /**
     * Keyed by file id. An entry lives from startDownload until its observer sees completion or
     * failure, or until sign-out clears the map.
     */
    private val downloadTasks: MutableMap<String, DownloadTask> = mutableMapOf()

    private class DownloadObserver(private val previewFile: PreviewFile, needProgress: Boolean) : AdvancedFileInfoObserver() {
        // This is mutable so that a later request for the same file can turn on progress events
        // for a task that started without them.
        var progressVisible = needProgress

        private fun postProgressEvent(previewFile: PreviewFile, visible: Boolean) {
            val helper = previewFile.downloadHelper
            EventBus.getDefault().post(
                FileTransferInfo().apply {
                    fileId = helper.advancedFileInfo.id
                    filePath = helper.advancedFileInfo.localPath
                    fileName = helper.advancedFileInfo.displayName
                    fileTotalSize = helper.advancedFileInfo.fileSizeDescription
                    bytesTransferred = helper.advancedFileInfo.transferPercent.toLong()
                    // visible is true only on the completion path and false for percent updates,
                    // which lets listeners tell the two apart.
                    enabled = visible
                    finished = FileUtils.isEcmType(helper.advancedFileInfo.type)
                })
        }

        override fun OnStateChanged() {
            // The completion event is posted even when progress was never requested, so listeners
            // always learn that the file is ready.
            if (previewFile.downloadHelper.advancedFileInfo.state == AdvancedFileState.DownloadCompleted) {
                previewFile.downloadHelper.advancedFileInfo.removeObserver(this)
                downloadTasks.remove(previewFile.fileId)
                postProgressEvent(previewFile, true)
            } else if (previewFile.downloadHelper.advancedFileInfo.state == AdvancedFileState.DownloadFailed) {
                Logger.debug(Logger.LoggerModule.IM, PreviewFileDownloadManager::class.java, "onStateChanged", "download failed")
                previewFile.downloadHelper.advancedFileInfo.removeObserver(this)
                previewFile.clearCorruptFile()
                // Removing the entry on failure lets a later startDownload for this id start a
                // fresh task.
                downloadTasks.remove(previewFile.fileId)
            }
        }

        override fun OnTransferPercentChanged() {
            if (progressVisible) {
                postProgressEvent(previewFile, false)
            }
        }
    }

    class DownloadTask(private val previewFile: PreviewFile, needProgress: Boolean) {

        private val observer: DownloadObserver = DownloadObserver(previewFile, needProgress)

        fun stop() {
            previewFile.downloadHelper.advancedFileInfo.removeObserver(observer)
        }

        fun execute() {
            MainScope().launch {
                val path = withContext(Dispatchers.IO) {
                    val downloadPath = getDownloadPath(previewFile.fileId)
                    // A blank path means no cache directory was available; in that case no
                    // observer is attached and no download starts.
                    if (downloadPath.isBlank()) {
                        Logger.debug(Logger.LoggerModule.IM, PreviewFileDownloadManager::class.java, "getDownaloadPath", "failed to generate file path")
                        ""
                    } else downloadPath
                }
                if (path.isNotBlank()) {
                    // The observer is attached before DownloadFile so that the first state and
                    // percent changes reach it.
                    previewFile.downloadHelper.advancedFileInfo.addObserver(observer)
                    Logger.debug(Logger.LoggerModule.IM, PreviewFileDownloadManager::class.java, "onPostExecute", "begin download")
                    previewFile.downloadHelper.imConversation.DownloadFile(previewFile.messageId, previewFile.fileId, path)
                }
            }
        }

        fun showProgress() {
            if (!observer.progressVisible) {
                observer.progressVisible = true
            }
        }

    }

    private fun cancelAll() {
        for (entry in downloadTasks) {
            entry.value.stop()
        }
        downloadTasks.clear()
    }

    /**
     * start download the message preview file. the file will not be downloaded again
     * while it is already being downloaded
     * @return true if started downloading
     */
    fun startDownload(previewFile: PreviewFile?, needProgress: Boolean): Boolean {
        previewFile ?: return false
        val task = downloadTasks[previewFile.fileId]
        // A duplicate request starts nothing and returns false; at most it turns on progress for
        // the running task. For example, a silent prefetch followed by a user tap share one
        // download.
        if (task != null) {
            Logger.debug(Logger.LoggerModule.IM, PreviewFileDownloadManager::class.java, "downloadFile", "already downloading, need progress: $needProgress")
            if (needProgress) {
                task.showProgress()
            }
            return false
        }

        val downloadTask = DownloadTask(previewFile, needProgress)
        // The entry is stored before execute, so a second call made while the path is still being
        // built finds the task.
        downloadTasks[previewFile.fileId] = downloadTask
        downloadTask.execute()
        return true
    }

    fun getDownloadPath(fileId: String): String {
        // For a cache dir "dir" and id "abc" the result is "dir/abc" on a "/" separator; a null or
        // blank dir gives an empty string.
        JabberFilesManager.getInstance().downloadCacheDirPath?.let {
            if (!it.isBlank()) {
                return it + File.separator + fileId
            }
        }
        return ""
    }

    fun onSignOut() {
        Logger.debug(Logger.LoggerModule.CONTACT, "PreviewDownloadManager", "onSignOut", null)
        cancelAll()
    }
}
