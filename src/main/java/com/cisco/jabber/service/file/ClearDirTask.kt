/*
 * Clears cached files off the main thread: on the IO dispatcher it empties the image loader's disk
 * cache and deletes each given path, then back on the main scope it optionally shows a toast and
 * resets the files manager's clearing state.
 */
package com.cisco.jabber.service.file

import android.text.TextUtils
import android.widget.Toast
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.utils.FileUtils
import com.bumptech.glide.Glide as ImageLoader
import java.io.File
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.startup.ToastHelper

object ClearDirTask {
    @JvmStatic
    fun clearDir(silent: Boolean, path: Array<String>) {
        MainScope().launch {
            withContext(Dispatchers.IO) {
                ImageLoader.get(JabberApplication.getAppContext()).clearDiskCache()
                for (aPath in path) {
                    if (!TextUtils.isEmpty(aPath)) {
                        FileUtils.deleteFile(File(aPath))
                    }
                }
            }
            if (!silent) {
                ToastHelper.makeToastFromResource(JabberApplication.getInstance(), R.string.clear_cache_done, Toast.LENGTH_SHORT).show()
            }
            // This runs only after the whole IO block has returned, so the reset follows every
            // deletion, whether or not a toast was shown.
            JabberFilesManager.getInstance().resetClearing()
        }
    }
}
