/*
 * Shows or hides a preview of the message being quoted, inflating its layout from a ViewStub the
 * first time setQuotedMessage is called. The quoted message is the only state. The cancel button
 * clears it through the same setter, which hides the layout while keeping the inflated views for
 * reuse.
 */
package com.cisco.jabber.im.chat

import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.cisco.im.intune.R
import com.cisco.jabber.service.im.MessageQuote
import com.cisco.jabber.utils.mention.MentionHtml

class QuotePreview(private val viewStub: ViewStub) {
    /**
     * These views are assigned only in inflateViews, so updateViews inflates first. Reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var quoteLayout: FrameLayout
    private lateinit var quoteMessage: TextView
    private lateinit var quoteAuthor: TextView
    private lateinit var cancelQuote: ImageButton
    /**
     * Guards against a second inflate, since a ViewStub can only be inflated once.
     */
    private var inflated: Boolean = false
    private var quotedMessage: MessageQuote? = null

    fun getQuotedMessage(): MessageQuote? {
        return quotedMessage
    }

    fun setQuotedMessage(quotedMessage: MessageQuote?) {
        this.quotedMessage = quotedMessage
        updateViews()
    }


    private fun inflateViews() {
        if (!inflated) {
            val inflatedView = viewStub.inflate()
            quoteLayout = inflatedView.findViewById(R.id.quote_layout)
            quoteMessage = inflatedView.findViewById(R.id.quote_message)
            quoteAuthor = inflatedView.findViewById(R.id.quote_author)
            cancelQuote = inflatedView.findViewById(R.id.cancel_quote)

            cancelQuote.setOnClickListener {
                onCancelClicked(it)
            }
            inflated = true
        }
    }

    private fun onCancelClicked(view: View) {
        this.setQuotedMessage(null)
    }

    private fun updateViews() {
        inflateViews()
        if (quotedMessage == null) {
            quoteLayout.visibility = View.GONE
        } else {
            quoteLayout.visibility = View.VISIBLE
            quotedMessage?.let {
                // The quote text is converted from mention HTML into a display spannable, while
                // the author name is set as plain text.
                quoteMessage.text = MentionHtml.htmlToDisplaySpannable(it.quoteMessage, quoteMessage.context)
                quoteAuthor.text = it.senderDisplayName
            }
        }
    }
}
