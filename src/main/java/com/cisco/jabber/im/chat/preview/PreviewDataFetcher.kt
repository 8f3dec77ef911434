/*
 * Supplies page preview images to Glide as ByteBuffers by asking a FilePreviewer for one page and
 * waiting for its callback. loadData posts to the main thread, where startFetch keeps Glide's
 * callback, registers a PagePreviewCallback keyed by the page index and requests that page. When
 * the previewer reports the matching page, the image bytes or a failure go to Glide and the
 * callback unregisters itself. cancel drops a pending start and unregisters the current callback.
 */
package com.cisco.jabber.im.chat.preview

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.cisco.jabber.jcf.contactservicemodule.Image
import com.cisco.jabber.jcf.impresenceservicesmodule.FilePreviewCallback
import com.cisco.jabber.utils.Logger
import java.nio.ByteBuffer

class PreviewDataFetcher(private val previewModel: PreviewModel) : DataFetcher<ByteBuffer> {
    private var previewCallback: PagePreviewCallback? = null
    private lateinit var dataFetcherCallback: DataFetcher.DataCallback<in ByteBuffer>
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the page index of the latest startFetch, and is -1 before any fetch; the inner
     * callback compares against its own copy.
     */
    private var fetchingId: Long = -1

    private inner class PagePreviewCallback(private val fetchingId: Long) : FilePreviewCallback() {
        override fun OnFileDownloadFinished(filePath: String, success: Boolean) {
        }

        override fun OnFileDeleted() {
        }

        override fun OnPagePreviewFetched(pageIdx: Long, image: Image, success: Boolean) {
            Logger.debug(Logger.LoggerModule.CONTACT, "PreviewFetcher", "OnPagePreviewFetched", "status:$success idx: $pageIdx  fetchingId: $fetchingId")
            // Other page results reaching this callback are skipped, so a fetch for page 3 ignores
            // a report for page 2 and keeps waiting.
            if (fetchingId == pageIdx) {
                if (success) {
                    // success
                    dataFetcherCallback.onDataReady(ByteBuffer.wrap(image.data))
                } else {
                    // failure
                    dataFetcherCallback.onLoadFailed(java.lang.Exception("Download failed page: $pageIdx"))
                }
                previewModel.filePreviewer.UnregisterFilePreviewCallback(this)
            }
        }

        override fun OnFileDownloadProgress(progress: Int) {}
    }

    private fun startFetch(
        callback: DataFetcher.DataCallback<in ByteBuffer>
    ) {
        dataFetcherCallback = callback
        fetchingId = previewModel.pageIdx
        previewCallback = PagePreviewCallback(previewModel.pageIdx)
        previewModel.filePreviewer.RegisterFilePreviewCallback(previewCallback)
        previewModel.filePreviewer.FetchPagePreview(previewModel.pageIdx)
    }

    override fun getDataClass(): Class<ByteBuffer> = ByteBuffer::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE

    override fun cleanup() {
    }

    override fun cancel() {
        // Clearing queued messages stops a posted startFetch from running when cancel arrives
        // before that post has run.
        mainHandler.removeCallbacksAndMessages(null)
        previewCallback?.let {
            previewModel.filePreviewer.UnregisterFilePreviewCallback(it)
        }
    }

    @SuppressLint("ImplicitSamInstance")
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
        mainHandler.post {
            startFetch(callback)
        }
    }

    companion object
}
