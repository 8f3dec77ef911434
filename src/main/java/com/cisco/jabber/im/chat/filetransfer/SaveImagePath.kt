/*
 * Saves the bitmap as a JPEG under a unique variant of savedPath and returns that new path, or an
 * empty string if saving fails.
 */
package com.cisco.jabber.im.chat.filetransfer

import android.graphics.Bitmap
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.FileUtils

internal fun saveImagePath(savedPath: String, bitmap: Bitmap): String {
    val savePath = ChatUtils.getUniqueCopyPath(savedPath)
    if (!FileUtils.saveBitmapAsJpeg(bitmap, savePath, 25)) {
        return ""
    }
    return savePath
}
