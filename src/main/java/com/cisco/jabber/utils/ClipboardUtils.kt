/*
 * Reads and writes plain text on the system clipboard through the MAM clipboard wrappers rather
 * than calling ClipboardManager directly, and every copy also shows a short toast.
 */
package com.cisco.jabber.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.cisco.im.intune.R
import com.microsoft.intune.mam.client.content.MAMClipboard

object ClipboardUtils {
    @JvmStatic
    fun copyToClipboard(
        context: Context,
        charSequence: CharSequence,
    ) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip gets a null label and holds the text as its only item.
        MAMClipboard.setPrimaryClip(clipboard, ClipData.newPlainText(null, charSequence))
        Toast.makeText(context, R.string.call_statistics_toast, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun getClipboardText(context: Context): CharSequence? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (MAMClipboard.hasPrimaryClip(clipboard)) {
            val clip = MAMClipboard.getPrimaryClip(clipboard)
            if (clip != null && clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                if (item != null) {
                    val charSequence = item.text
                    // Only the first item is read. A missing clip, zero items, or null or empty
                    // text all fall through to null, so callers never receive an empty string.
                    if (!TextUtils.isEmpty(charSequence)) {
                        return charSequence
                    }
                }
            }
        }
        return null
    }
}
