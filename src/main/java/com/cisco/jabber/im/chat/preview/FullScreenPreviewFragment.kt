/*
 * Base page for one file in the preview pager. create picks the subclass from the file's MIME type
 * and injects the file and the controller. Whenever the page becomes visible or resumes, it sends
 * its action, title and size to the controller. It listens on EventBus only between onResume and
 * onPause. A matching transfer event then calls onPreviewLoaded and, if openOrDownload started the
 * download, opens the file. performAction and openOrDownload branch on ECM type and download
 * state, and downloadFromShare carries the pending-open request across these steps.
 */
package com.cisco.jabber.im.chat.preview

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cisco.im.intune.R
import com.cisco.jabber.app.upgrade.IpChangedEvent
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.utils.ClipboardUtils
import com.cisco.jabber.utils.FileIconResolver
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.MimeUtils
import com.cisco.jabber.utils.NetworkUtils
import com.cisco.jabber.utils.hasPermissions
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.mediaPermissions
import com.cisco.jabber.utils.registerFragmentPermissionLauncher
import app.ui.binding.UnsupportedFileBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.compat.SdkLevels
import com.cisco.jabber.ui.showSnackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode
import app.startup.BaseFragment
import com.cisco.jabber.ui.showTwoButtonDialog
import com.google.android.material.snackbar.Snackbar
import java.io.File

open class FullScreenPreviewFragment : BaseFragment() {

    /**
     * Assigned by create right after construction. While it is null, every action falls back to
     * DOWNLOAD with an empty title.
     */
    protected var previewFile: PreviewFile? = null
    protected var previewDelegate: PreviewController? = null
    /**
     * True only while a download started by openOrDownload is pending. Hiding the page, cancelling
     * the transfer or losing the network clears it.
     */
    private var downloadFromShare = false

    /**
     * Granted permission continues straight into the export. A denial only shows a snackbar.
     */
    private val storagePermissionLauncher =
            registerFragmentPermissionLauncher { isGranted: Boolean ->
                if (isGranted) {
                    exportToGallery()
                }
                else {
                    context.showSnackbar(view, R.string.permission_storage_not_granted, Snackbar.LENGTH_LONG)
                }
            }



    companion object {
        fun create(previewFile: PreviewFile,
                   viewPagerDelegate: PreviewController): FullScreenPreviewFragment {
            // PDF, PowerPoint, Word and Excel share the document page. Any other type, for example
            // audio, gets the unsupported page.
            return when (previewFile.mimeType) {
                MimeUtils.ContentType.IMAGE -> ImagePreviewFragment().apply {
                    this.previewFile = previewFile
                    this.previewDelegate = viewPagerDelegate
                }
                MimeUtils.ContentType.VIDEO -> VideoPreviewFragment().apply {
                    this.previewFile = previewFile
                    this.previewDelegate = viewPagerDelegate
                }
                MimeUtils.ContentType.PDF, MimeUtils.ContentType.POWERPOINT, MimeUtils.ContentType.WORD, MimeUtils.ContentType.EXCEL
                -> DocPreviewFragment().apply {
                    this.previewFile = previewFile
                    this.previewDelegate = viewPagerDelegate
                }
                else -> UnsupportedPreviewFragment().apply {
                    this.previewFile = previewFile
                    this.previewDelegate = viewPagerDelegate
                }
            }
        }
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        updateActions()
    }

    protected open fun onVisibilityChanged(visibleToUser: Boolean) {

    }

    private fun updateActions() {
        // Only the visible page updates the shared toolbar, so neighbouring pages in the pager
        // cannot overwrite its title.
        if (userVisibleHint) {
            previewFile?.let {
                previewDelegate?.setActions(
                        getPreviewActions(),
                        it.name,
                        it.downloadHelper.advancedFileInfo.fileSizeDescription,
                        FileUtils.isEcmType(it.fileType)
                )
            } ?: let {
                previewDelegate?.setActions(PreviewActions.DOWNLOAD, "", "", false)
            }
        } else {
            // Leaving the page drops any pending open-after-download.
            downloadFromShare = false
        }
        onVisibilityChanged(userVisibleHint)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FileTransferInfo) {
        val file = previewFile
        // Transfers for other pages' files, and disabled events, are ignored.
        if (file != null && event.enabled && file.fileId == event.fileId) {
            // The file opens automatically only when openOrDownload requested it. A download from
            // performAction just refreshes the preview.
            if (downloadFromShare) {
                openOrDownload()
            }
            onPreviewLoaded()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FileCancelEvent) {
        if (previewFile?.fileId == event.fileId) {
            downloadFromShare = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IpChangedEvent) {
        // With no connection, the pending open is abandoned. A connection change that still has
        // network keeps it.
        if (!NetworkUtils.isNetworkConnectionAvailable()) {
            downloadFromShare = false
        }
    }

    fun performAction() {
        if (!isAdded) return
        previewFile?.apply {
            // ECM files are never downloaded here. Their remote URI is copied to the clipboard
            // instead.
            if(FileUtils.isEcmType(fileType)){
                shareFile()
            }else{
                when (getPreviewActions()) {
                    PreviewActions.DOWNLOAD -> downloadFile()

                    PreviewActions.OPEN -> {
                        val context = context ?: return
                        // For an already downloaded non-image file, this action copies the local
                        // file into the media store.
                        JabberFilesManager.copyToMediaStore(context, File(localPath2))
                    }
                    PreviewActions.EXPORT -> {
                        val permissions = mediaPermissions
                        // The permission is requested only when missing, and the launcher's
                        // callback then runs the export.
                        if (!hasPermissions(permissions)) {
                            storagePermissionLauncher.launch(permissions)
                        } else {
                            exportToGallery()
                        }
                    }
                    else -> {/*Unsupported*/
                    }
                }
            }
        }
    }

    /**
     * Worked cases: a downloaded image gives EXPORT, a downloaded PDF gives OPEN, and any file not
     * yet downloaded gives DOWNLOAD.
     */
    private fun getPreviewActions(): PreviewActions {
        return if (previewFile != null) {
            if (previewFile!!.isFileDownloaded) {
                if (previewFile!!.mimeType == MimeUtils.ContentType.IMAGE) {
                    PreviewActions.EXPORT
                } else PreviewActions.OPEN

            } else PreviewActions.DOWNLOAD
        } else PreviewActions.DOWNLOAD
    }

    /**
     * Only the file id is compared, so a match gives true with EXPORT for images or OPEN
     * otherwise, whatever the download state. A mismatch gives false with DOWNLOAD.
     */
    fun checkFieldAction(fieldId: String): Pair<Boolean, PreviewActions>{
        return if (previewFile?.fileId == fieldId) {
            if (previewFile!!.mimeType == MimeUtils.ContentType.IMAGE) {
                Pair(true, PreviewActions.EXPORT)
            } else Pair(true, PreviewActions.OPEN)
        } else Pair(false, PreviewActions.DOWNLOAD)
    }

    fun showUnsupportedFileInfo() {
        // Returns silently if the view is gone or the layout has no unsupported-file container.
        val unsupportedView = view?.findViewById<View>(R.id.unsupportedFileContainer) ?: return
        val unsupportedBinding = UnsupportedFileBinding.bind(unsupportedView)
        unsupportedBinding.unsupportedFileIcon.apply {
            // The type icon is drawn above the file name, in the top drawable slot.
            setCompoundDrawablesWithIntrinsicBounds(0, FileIconResolver.getAltIconResource(previewFile?.mimeType), 0, 0)
            text = previewFile?.name
        }
        unsupportedBinding.container.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        updateActions()
        // onResume runs on every return to the page, and EventBus rejects a second registration of
        // the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A clickable root takes the touches on the page background, so they do not reach views
        // underneath.
        view.isClickable = true
    }

    protected open fun onPreviewLoaded() {
        //no-op
    }

    private fun shareFile() {
        val activity = activity ?: return
        previewFile?.apply {
            ClipboardUtils.copyToClipboard(activity, remoteUri)
        }
    }

    fun openInTeams() {
        if (!isAdded) return
        previewFile?.apply {
            // Opens the conversation at this file's message, then closes the preview activity.
            ConversationListManager.getInstance().openChatWithMessage(downloadHelper.imConversation.uri, messageId, activity)
            activity?.finish()
        }
    }

    fun openOrDownload() {

        if (!isAdded) return
        previewFile?.apply {
            if(FileUtils.isEcmType(fileType)){
                openExternally()
            }else{
                // A downloaded file opens from its local path with a MIME type taken from its
                // name. Otherwise the download is marked fromShare, so the FileTransferInfo
                // handler opens it when it finishes.
                if (previewFile?.isFileDownloaded == true) {
                    previewFile?.apply {
                        val activity = activity ?: return
                        ChatFilePreviewHelper.openFile(activity, MimeUtils.getMimeType(name), localPath2)
                    }
                } else {
                    downloadFile(true)
                }
            }
        }
    }

    private fun openExternally() {
        previewFile?.apply {
            IntentUtils.openUrl(activity, remoteUri)
        }
    }



    private fun downloadFile(fromShare: Boolean = false) {
        if(!isAdded) return
        // Without network, the user gets a toast and no dialog or download starts.
        if (!NetworkUtils.isNetworkConnectionAvailable()) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        }
        // Without file info there is no size to check, so nothing happens.
        val fileInfo = previewFile?.downloadHelper?.advancedFileInfo ?: return
        confirmLargeDownload(fileInfo.totalBytes) {
            // The flag is set only after confirmation, so cancelling the large-download dialog
            // leaves it unchanged.
            this.downloadFromShare = fromShare
            // Empty strings stand in for a missing name or id.
            DownloadProgressDialog.show2(
                    parentFragmentManager, previewFile?.name ?: "", previewFile?.fileId ?: ""
            )
            PreviewFileDownloadManager.startDownload(previewFile, true)
        }
    }

    // Asks for confirmation before downloading 10 MB or more over mobile data.
    private fun confirmLargeDownload(sizeInBytes: Long, handler: () -> Unit) {
        // Integer division rounds down. For example, 15,728,640 bytes gives 15 MB and asks on
        // mobile data, while 10,485,759 bytes gives 9 MB and downloads without asking.
        val sizeInMb = sizeInBytes / (1024 * 1024)
        if (NetworkUtils.isMobileDataConnected() && sizeInMb >= 10) {
            context?.showTwoButtonDialog(getString(R.string.download),
                getString(R.string.filetransfer_download_big_size_file_notification_string),
                R.string.button_continue, { _, _ ->
                handler()
            }, { dialog, _ ->
                dialog.dismiss()
            })
        } else handler()
    }

    private fun exportToGallery() {
        previewFile?.apply {
            // The coroutine is tied to the view lifecycle, and the file copy runs on the IO
            // dispatcher.
            viewLifecycleOwner.lifecycleScope.launch {
                val exported = withContext(Dispatchers.IO) {
                    val file = File(localPath2)
                    // On Android 10 (Q) and later, the file goes to the gallery. Earlier versions
                    // write it to the public Downloads directory.
                    if (SdkLevels.isAtLeastQ) {
                        JabberFilesManager.exportToGallery(file, name)
                    } else {
                        JabberFilesManager.exportToStorage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file, name)
                    }
                }
                // The application context keeps the toast valid even if the fragment has detached
                // after the IO finished. A failed export shows no success.
                if (exported) {
                    Toast.makeText(JabberApplication.getInstance(), R.string.export_to_gallery_success, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
