/*
 * Wraps a flagged message for display, reporting the flag's UTC time as its timestamp. refresh()
 * lets the base class reload first, then re-reads the flag time through the overridden setter.
 * buildDisplayText joins an attachment summary, the file name and the message content, then puts
 * the truncated sender name in front.
 */
package com.cisco.jabber.im.teams.mode

import android.text.SpannableString
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.FlagMessageItem
import com.cisco.jabber.utils.JabberUtils

class FlaggedMessageItem(val flagMessage: FlagMessageItem) : MessageItemBase(flagMessage) {
    /**
     * Backing value for timeStamp; it is a var so refresh() can replace it.
     */
    private var flagTime = flagMessage.flagUtcTimeStamp
    private val allPhotos = flagMessage.isAllPhoto
    private val fileCount = flagMessage.fileCount
    /**
     * A null file name becomes empty, which buildDisplayText treats as having no attachment.
     */
    private val fileName = flagMessage.fileName ?: ""

    override var timeStamp: Long
        get() = flagTime
        set(value) {
            flagTime = value
        }

    override fun refresh() {
        super.refresh()
        timeStamp = flagMessage.flagUtcTimeStamp
    }

    override fun buildDisplayText(): SpannableString {
        // The attachment line appears only when a file name exists; fileCount then picks singular
        // or plural wording, e.g. 3 photos uses the plural image string filled with 3.
        var text = if (fileName.isNotEmpty()) {
            val filesText = when {
                allPhotos -> {
                    when {
                        fileCount == 1 ->
                            JabberApplication.get().getResources().getString(R.string.share_one_image_content)
                        else ->
                            JabberApplication.get().getResources()
                                    .getString(R.string.share_multiply_image_content, fileCount)
                    }
                }
                else -> {
                    when {
                        fileCount == 1 ->
                            JabberApplication.get().getResources().getString(R.string.share_one_file_content)
                        else ->
                            JabberApplication.get().getResources()
                                    .getString(R.string.share_multiply_file_content, fileCount)
                    }
                }
            }
            "$filesText\n$fileName"
        } else ""

        // Example: attachment text A, file f.png and content hi give "Name: A\nf.png\nhi"; with no
        // file and empty content the result is just "Name: ".
        if (content.isNotEmpty()) {
            if (text.isNotEmpty()) {
                text += "\n"
            }
            text += content
        }
        text = "${JabberUtils.truncateForDisplay(contactName)}: $text"
        return SpannableString(text)
    }
}
