@file:JvmName("PhotoUtil")

package com.cisco.jabber.contact

import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import com.cisco.jabber.droid.JabberApplication
import java.io.File
import kotlinx.coroutines.c0_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.m0_2

/**
 * This cache is cleared synchronously on the calling thread, before the second one.
 */
fun clearCache() {
    i0.a_2.a(JabberApplication.getInstance()).c()

    // The second cache is cleared off the calling thread
    c0_2.b().launch(m0_2.b()) {
        i0.a_2.a(JabberApplication.getInstance()).b()
    }
}

fun ImageView.loadUri(uri: Uri) {
    if (!TextUtils.isEmpty(uri.path)) {
        // The path was checked non-empty above, so the !! cannot throw here.
        val path = File(uri.path!!)
        // The file's timestamp keys the load, so a file rewritten at the same path is loaded
        // again. A missing file gives 0.
        val lastModified = path.lastModified()
        i0.a_2.c(this)
            .k().G0(uri).V0()
            .l0(LastModifiedKey(lastModified))
            .e0(this.drawable)
            .g(i.a_2.b)
            .E0(this)
    }
}

fun ImageView.loadPath(path: String) {
    // An empty path loads nothing and keeps the current drawable.
    if (!TextUtils.isEmpty(path)) {
        val lastModified = File(path).lastModified()
        i0.a_2.c(this)
            .k().J0(path).Q0().V0()
            .l0(LastModifiedKey(lastModified))
            .e0(this.drawable)
            .g(i.a_2.b)
            .E0(this)
    }
}

/**
 * Loads the image at [path] without a last-modified signature or placeholder.
 */
fun ImageView.loadPathWithoutCache(path: String) {
    i0.a_2.c(this).E().J0(path).g(i.a_2.b).E0(this)
}
