/*
 * Shows one preview file full screen as an image. Each resume picks a path by file kind. A GIF
 * loads from its local copy once downloaded; until then a placeholder shows and a download starts.
 * Other previewable files show the downloaded image or, before that, the first preview page with
 * thumbnail data while the download runs. Anything else hides the image and shows the
 * unsupported-file notice. onPreviewLoaded swaps in the local file once it exists, and taps on the
 * image go to the preview delegate.
 */
package com.cisco.jabber.im.chat.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cisco.im.intune.R
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.FileIconResolver
import app.ui.binding.FullScreenImagePreviewBinding

class ImagePreviewFragment : FullScreenPreviewFragment() {

    /**
     * Set in onCreateView; touching it any earlier throws.
     */
    private lateinit var binding: FullScreenImagePreviewBinding

    /**
     * Show the downloaded gif if the file has been downloaded,
     * otherwise show a placeholder and start the download.
     */
    private fun showThumbnailOrDownload() {
        if (previewFile?.isFileDownloaded == true) {
            // The placeholder shows first so the view is not empty while the GIF loads.
            binding.previewImage.setImageResource(R.drawable.cloud_downloading_placeholder)
            PreviewImageLoader.loadGif(previewFile?.localPath2, binding.previewImage)
        } else {
            binding.previewImage.setImageResource(R.drawable.cloud_downloading_placeholder)
            PreviewFileDownloadManager.startDownload(previewFile, false)
        }
    }

    /**
     * Show the local preview if file has been downloaded, otherwise show the thumbnail.
     */
    private fun showLocalPreview() {
        // With no pages data the method returns early and shows nothing, not even the unsupported
        // notice.
        val pages = previewFile?.pages ?: return
        if (previewFile?.isFileDownloaded == true) {
            PreviewImageLoader.loadImage(previewFile?.localPath2, binding.previewImage)
        } else {
            // Prefer the thumbnail path; otherwise fall back to the embedded image data.
            val (thumbnailUri, thumbnailByteArr) = pages.let {

                var thumbnailPath = ""
                var thumbnailData: ByteArray? = null
                var actionComplete = false
                // On a null path the safe call yields null, not false, so a missing path falls
                // through to the embedded byte data.
                if (it.fileThumbnail?.thumbnailPath?.isNullOrBlank() == false) {
                    thumbnailPath = it.fileThumbnail.thumbnailPath
                    actionComplete = true
                }

                if (!actionComplete) {
                    val imgInfo: ByteArray? = it.fileThumbnail?.imgInfo?.data
                    if (imgInfo != null && !imgInfo.isEmpty()) {
                        thumbnailData = imgInfo
                    }
                }
                // Example: a blank path and zero-length data give ("", null), so the loader has no
                // thumbnail to show first.
                Pair(thumbnailPath, thumbnailData)
            }

            val numOfPreviewPages = pages.numOfPreviewPages
            // Only page 0 is loaded; a file with no preview pages counts as unsupported and starts
            // no download.
            if (numOfPreviewPages > 0L) {
                val previewModel = PreviewModel(pages.fileId, 0, pages)
                PreviewImageLoader.loadPreviewModel(previewModel, binding.previewImage, thumbnailByteArr, thumbnailUri)
                PreviewFileDownloadManager.startDownload(previewFile, false)
            } else {
                showUnsupportedFileInfo()
            }
        }
    }

    private fun showNoPreview() {
        binding.previewImage.visibility = View.GONE
        showUnsupportedFileInfo()
    }

    private fun updatePreview() {
        when {
            // GIFs are checked before canBePreviewed, so a GIF always takes the GIF path.
            previewFile == null -> showNoPreview()
            FileIconResolver.isGifFile(previewFile?.name ?: "") -> {
                showThumbnailOrDownload()
            }
            previewFile?.canBePreviewed == true -> {
                showLocalPreview()
            }
            else -> {
                Logger.log(Logger.LoggerModule.IM, ImagePreviewFragment::class.java,
                        "showPreviewImage", "cannot be previewed")
                showNoPreview()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = FullScreenImagePreviewBinding.inflate(inflater, container, false)
        return this.binding.root
    }

    override fun onPause() {
        super.onPause()
        Logger.log(Logger.LoggerModule.IM, ImagePreviewFragment::class.java, "onPause", null)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a file that is still not local triggers another startDownload
        // call.
        updatePreview()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.previewImage.setOnViewTapListener { _, _, _ ->
            previewDelegate?.onViewTap()
        }
    }

    /**
     * Does nothing until the file is local; then it picks the GIF or plain image loader by file
     * name and replaces the placeholder or thumbnail.
     */
    override fun onPreviewLoaded() {
        previewFile?.let {
            if (it.isFileDownloaded) {
                if (FileIconResolver.isGifFile(it.name)) {
                    PreviewImageLoader.loadGif(it.localPath2, binding.previewImage)
                } else {
                    PreviewImageLoader.loadImage(previewFile?.localPath2, binding.previewImage)
                }
            }
        }
    }
}
