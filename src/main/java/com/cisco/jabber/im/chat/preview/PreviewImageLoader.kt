/*
 * Wraps Glide loads into an ImageView. Each load starts from Glide.with(view), so the request
 * follows that view's lifecycle, and into(view) replaces any earlier request for the same view.
 * Document pages go in as a PreviewModel. loadPreviewModel adds a cheaper thumbnail request, which
 * Glide shows until the full page is ready.
 */
package com.cisco.jabber.im.chat.preview

import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Loads the images of the preview pages into their views.
 */
object PreviewImageLoader {
    fun loadGif(path: String?, view: ImageView) {
        Glide.with(view).asGif().load(path).into(view)
    }

    fun loadImage(path: String?, view: ImageView) {
        Glide.with(view).load(path).into(view)
    }

    /**
     * A page of a document, fetched from the file's previewer (PreviewFileLoader).
     */
    fun load(model: PreviewModel, view: ImageView) {
        Glide.with(view).load(model).into(view)
    }

    /**
     * A page, with the file's thumbnail (its local path, or else its bytes) shown until the page
     * arrives.
     */
    fun loadPreviewModel(model: PreviewModel, view: ImageView, thumbnailBytes: ByteArray?, thumbnailUri: String?) {
        val thumbnail = if (!thumbnailUri.isNullOrEmpty()) {
            Glide.with(view).load(thumbnailUri)
        } else {
            Glide.with(view).load(thumbnailBytes)
        }
        Glide.with(view).load(model).thumbnail(thumbnail).into(view)
    }
}
