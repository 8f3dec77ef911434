/*
 * Adds send status to the base instant-message row: the time text, a failed hint and a sending
 * hint. bindMessage lets the base class bind first and then sets these three views from the
 * message's hidden, failed and sending flags. The failed hint uses this holder as its click
 * listener, and since onClick is not overridden here, those taps go to the base class.
 */
package com.cisco.jabber.im.chat.messagelist

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.startup.BaseFragment
import com.cisco.im.intune.R
import com.cisco.jabber.service.im.data.InstantTextMsg
import com.cisco.jabber.utils.ChatDateFormatter
import app.compat.ViewUtils

internal class SendStatusViewHolder(
    view: ViewGroup,
    viewType: Int,
    fragment: BaseFragment
) : BaseInstantMessageViewHolder(
    view,
    viewType,
    fragment
) {
    private val failedHint: TextView = findViewById(R.id.failed_hint)
    private val sendingHint: TextView = findViewById(R.id.sending_hint)

    override fun bindMessage(
        bubbleMsg: InstantTextMsg,
        fragment: BaseFragment
    ) {
        super.bindMessage(bubbleMsg, fragment)
        // A hidden message drops the time entirely. Otherwise INVISIBLE, unlike GONE, keeps the
        // time's space so the row height does not change.
        if (bubbleMsg.isHidden) {
            timeText.setVisibility(View.GONE)
        } else {
            timeText.setVisibility(
                if (isStatusVisible()) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            )
            // Milliseconds are divided by 1000 for the formatter, so 5000 becomes 5.
            timeText.setText(
                ChatDateFormatter.formatDateAndTime(
                    fragment.context, bubbleMsg
                        .getUtcTimestamp() / 1000
                )
            )
        }
        ViewUtils.setVisibleOrGone(
            failedHint,
            bubbleMsg.isFailed
        )
        // Failure wins: a message marked both sending and failed shows only the failed hint.
        ViewUtils.setVisibleOrGone(
            sendingHint,
            bubbleMsg.isInSending && !bubbleMsg.isFailed
        )
    }

    init {
        failedHint.setOnClickListener(this)
    }
}
