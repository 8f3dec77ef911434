/*
 * Photo loading onto ImageViews goes through Glide, skipping its disk cache and keying each
 * request on the file's last-modified time, so an edited file at the same path gets a new cache
 * key while an unchanged one can reuse its memory-cached image. The view's current drawable serves
 * as placeholder so the old picture stays until the new one is ready. Cache clearing empties the
 * memory cache on the calling thread and the disk cache on the IO dispatcher.
 */
@file:JvmName("PhotoUtil")

package com.cisco.jabber.contact

import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import com.cisco.jabber.droid.JabberApplication
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

fun clearCache() {
    Glide.get(JabberApplication.getInstance()).clearMemory()

    // The second cache is cleared off the calling thread
    MainScope().launch(Dispatchers.IO) {
        Glide.get(JabberApplication.getInstance()).clearDiskCache()
    }
}

fun ImageView.loadUri(uri: Uri) {
    if (!TextUtils.isEmpty(uri.path)) {
        val path = File(uri.path!!)
        // File.lastModified returns 0 when the file is missing, so all missing files share one
        // signature; a rewrite changing the time from, say, 1000 to 2000 forces a fresh decode.
        val lastModified = path.lastModified()
        Glide.with(this)
            .asDrawable().load(uri).dontAnimate()
            .signature(LastModifiedKey(lastModified))
            .placeholder(this.drawable)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(this)
    }
}

fun ImageView.loadPath(path: String) {
    if (!TextUtils.isEmpty(path)) {
        val lastModified = File(path).lastModified()
        // Same flow as loadUri, but the path string is loaded directly and the result is cropped
        // to a circle.
        Glide.with(this)
            .asDrawable().load(path).circleCrop().dontAnimate()
            .signature(LastModifiedKey(lastModified))
            .placeholder(this.drawable)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(this)
    }
}

/**
 * Loads the image at [path] without a last-modified signature or placeholder.
 */
fun ImageView.loadPathWithoutCache(path: String) {
    Glide.with(this).asDrawable().load(path).diskCacheStrategy(DiskCacheStrategy.NONE).into(this)
}
