/*
 * Runs saveImagePath on the IO dispatcher inside the owner's lifecycleScope, then calls onSaved.
 * lifecycleScope runs on the main thread, so the callback does too, and destroying the owner
 * cancels the coroutine before onSaved runs.
 */
package com.cisco.jabber.im.chat.filetransfer

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves a compressed copy of an image off the main thread and hands its path back on the main
 * thread ("" when it could not be written). Nothing is handed back once the owner is destroyed.
 */
object SaveImageTask {
    @JvmStatic
    fun save(owner: LifecycleOwner, bitmap: Bitmap, savedPath: String, onSaved: (String) -> Unit) {
        owner.lifecycleScope.launch {
            val path = withContext(Dispatchers.IO) { saveImagePath(savedPath, bitmap) }
            onSaved(path)
        }
    }
}
