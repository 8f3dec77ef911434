/*
 * Drives four chat-screen indicators: a top layout, a new-message banner, a blue circle and a grey
 * scroll-to-bottom button, all sharing one click listener. shouldShowIndicator decides from the
 * RecyclerView's scroll position whether new messages still need flagging.
 * updateNewMessageIndicators then chooses between the banner and the circle, depending on whether
 * the top layout is showing. The scroll-to-bottom button appears only when neither new-message
 * indicator is visible, so updateScrollToBottom gives correct results only after the new-message
 * indicators are updated. hideAll leaves the top layout alone.
 */
package com.cisco.jabber.im.chat

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.im.chat.messagelist.MessageListAdapter

class NewMessageIndicator(
    view: View,
    onClickListener: View.OnClickListener
) {
    private val topLayout = ViewCompat.requireViewById<LinearLayout>(view, R.id.newmsg_indicator_top_layout)
    private val indicatorLayout = ViewCompat.requireViewById<LinearLayout>(view, R.id.newmsg_indicator_layout)
    private val scrollToBottomIndicator = ViewCompat.requireViewById<FrameLayout>(view, R.id.scroll_to_bottom_indicator_grey)
    private val blueCircleIndicator = ViewCompat.requireViewById<FrameLayout>(view, R.id.newmsg_indicator_blue_circle)
    /**
     * Nothing here resets this flag. Once it is set, shouldShowIndicator returns false for the
     * life of this object.
     */
    private var newMessageSeen = false
    /**
     * Remembers the last requested state, so the top layout's visibility is written only when that
     * state changes.
     */
    private var topIndicatorVisible = false

    init {
        topLayout.setOnClickListener(onClickListener)
        indicatorLayout.setOnClickListener(onClickListener)
        scrollToBottomIndicator.setOnClickListener(onClickListener)
        blueCircleIndicator.setOnClickListener(onClickListener)
    }

    fun updateScrollToBottom(show: Boolean) {
        if (show && indicatorLayout.visibility != View.VISIBLE && blueCircleIndicator.visibility != View.VISIBLE) {
            scrollToBottomIndicator.visibility = View.VISIBLE
        } else {
            scrollToBottomIndicator.visibility = View.GONE
        }
    }

    fun shouldShowIndicator(recyclerView: RecyclerView): Boolean {
        if (newMessageSeen || recyclerView.adapter == null) {
            return false
        }

        // A negative index from the adapter means there is nothing to flag.
        val lastPosition = (recyclerView.adapter as MessageListAdapter).indexOfMessageStore()
        if (lastPosition < 0) {
            return false
        }

        val firstPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        if (firstPosition == -1) return false

        // Mark as seen if last position was already visible.
        if (firstPosition <= lastPosition) {
            newMessageSeen = true
            return false
        }

        return true
    }

    fun updateNewMessageIndicators(show: Boolean) {
        if (show) {
            scrollToBottomIndicator.visibility = View.GONE
            // While the top layout shows, the circle replaces the banner. An already visible
            // circle keeps the banner hidden. Otherwise the banner is shown.
            if (topLayout.visibility == View.VISIBLE) {
                indicatorLayout.visibility = View.GONE
                blueCircleIndicator.visibility = View.VISIBLE
            } else if (blueCircleIndicator.visibility == View.VISIBLE) {
                indicatorLayout.visibility = View.GONE
            } else {
                indicatorLayout.visibility = View.VISIBLE
            }
        } else {
            indicatorLayout.visibility = View.GONE
            blueCircleIndicator.visibility = View.GONE
        }
    }

    fun setTopIndicatorVisible(show: Boolean) {
        if (topIndicatorVisible != show) {
            topLayout.visibility = if (show) View.VISIBLE else View.GONE
        }

        topIndicatorVisible = show
    }

    fun hideAll() {
        updateNewMessageIndicators(false)
        updateScrollToBottom(false)
    }
}
