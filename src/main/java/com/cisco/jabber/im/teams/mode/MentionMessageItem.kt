/*
 * Renders a mention message as "name: content" text, colouring each highlighted range of the
 * content with the self-mention colour, and tracks whether the message has been read.
 * buildDisplayText puts the truncated contact name in front of the span that highlightMentions
 * builds, and refresh re-reads read after the base fields.
 */
package com.cisco.jabber.im.teams.mode

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import androidx.annotation.ColorInt

import com.cisco.im.intune.R
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionMessage
import com.cisco.jabber.utils.getColor
import com.cisco.jabber.utils.JabberUtils
import app.compat.XmlUtils

class MentionMessageItem(private val mentionMessage: MentionMessage):MessageItemBase(mentionMessage) {

    companion object {

        /**
         * Resolved once, when the companion object is first initialised, and shared by every
         * instance.
         */
        @ColorInt
        private val mentionSelfColor = getColor(R.color.mention_self)
    }

    /**
     * is this mention message is read
     */
    var read: Boolean = mentionMessage.read
        private set

    private fun highlightMentions(): Spannable {
        val span = SpannableStringBuilder(content)
        val highlightsPosition = mentionMessage.highlightPositions
        // With no highlight positions, the content comes back with no styling.
        if (highlightsPosition == null || highlightsPosition.isEmpty()) {
            return span
        }
        val size = highlightsPosition.size().toInt()
        for (i in 0 until size) {
            val h = highlightsPosition[i]
            val start = XmlUtils.instance.truncatedCharCount(content, h.start.toInt())
            val end = XmlUtils.instance.truncatedCharCount(content, (h.start + h.length).toInt())
            //check index range
            if (start < 0 || start > end - 1 || end > content.length) {
                continue
            }
            span.setSpan(ForegroundColorSpan(mentionSelfColor), start,
                    end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    override fun buildDisplayText(): Spannable {
        val name = JabberUtils.truncateForDisplay(contactName)
        val builder = SpannableStringBuilder("$name: ")
        // Spans are set on the content alone, so their offsets are relative to it; append carries
        // them past the name prefix.
        builder.append(highlightMentions())
        return builder
    }

    override fun refresh() {
        super.refresh()
        read = mentionMessage.read
    }
}
