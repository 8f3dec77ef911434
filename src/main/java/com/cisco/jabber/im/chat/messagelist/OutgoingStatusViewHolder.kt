/*
 * Shows an outgoing file message. The bubble gets the outgoing colour, and every block is aligned
 * to the end edge with the avatar hidden. After the shared file binding, the failed hint, sending
 * hint and status icon are shown or hidden from the message's flags.
 */
package com.cisco.jabber.im.chat.messagelist

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cisco.im.intune.R
import com.cisco.jabber.service.im.data.AdvancedFileMsg
import com.cisco.jabber.utils.getColor
import app.compat.ViewUtils

class OutgoingStatusViewHolder(parent: ViewGroup, resource: Int) : AdvancedFileViewHolder(parent, resource) {

    private val failedHint: TextView = findViewById(R.id.failed_hint)
    private val sendingHint: TextView = findViewById(R.id.sending_hint)

    init {
        getBubbleView().setBackgroundColor(this.getColor(R.color.imp_chat_bubble_out_background))
        getContentView().setOnClickListener(this)
        // Taps on the failed hint go to this holder's click handler, the same as taps on the
        // content view.
        failedHint.setOnClickListener(this)
        getContentView().setOnLongClickListener(this)
        setFlagView(findViewById(R.id.message_flag_outgoing))
    }

    override fun applyAlignment() {
        getHeaderLayout().gravity = Gravity.END
        getFileInfoLayout().gravity = Gravity.END
        getStatusLayout().gravity = Gravity.END
        getFooterLayout().gravity = Gravity.END
        getAvatarView().visibility = View.GONE
    }

    override fun bindFile(msg: AdvancedFileMsg) {
        super.bindFile(msg)
        ViewUtils.setVisibleOrGone(failedHint, msg.isFailed)
        // Failed wins: a message that is both sending and failed shows only the failed hint.
        ViewUtils.setVisibleOrGone(sendingHint, msg.isSending && !msg.isFailed)
        ViewUtils.setVisibleOrGone(getStatusIconView(), msg.isStatusIconVisible)
    }
}
