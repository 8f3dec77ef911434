/*
 * Tracks scrolling of a message list and, once scrolling stops, checks the last visible message
 * after a 50 ms delay on the main thread to ask the conversation for more pages. Any new scroll
 * movement, a pause or a load of older messages cancels the pending check, so only the final idle
 * position is checked. Checks run only in Teams mode and only when a conversation was found for
 * the URI.
 */
package com.cisco.jabber.service.im

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils

class ReadStatusScrollTracker(uri: String, private val recyclerView: RecyclerView) {
    private val readReceiptsEnabled: Boolean
    private val handler: Handler
    private val conversation: IMConversation?
    private val scrollCheckTask: Runnable

    init {
        // The listener reads handler and scrollCheckTask only when a scroll callback fires, after
        // init has finished setting them.
        addScrollListener()
        handler = Handler(Looper.getMainLooper())
        readReceiptsEnabled = ChatUtils.isTeamsMode()
        // When this is null, every check does nothing and updateReadState returns false.
        conversation = JcfServiceManager.getInstance().imServiceManager.imServiceDelegate.getOrCreateActiveConversation(uri)
        scrollCheckTask = Runnable { markLastVisibleRead() }
    }

    private fun addScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    this@ReadStatusScrollTracker.scheduleCheck()
                } else {
                    cancelScheduledCheck()
                }
            }
        })
    }

    fun scheduleCheck() {
        if (!readReceiptsEnabled) {
            return
        }
        // Removing first keeps at most one check pending, so repeated idle states restart the 50
        // ms delay.
        cancelScheduledCheck()
        handler.postDelayed(scrollCheckTask, 50)
    }

    fun loadOlderMessages() {
        cancelScheduledCheck()
        conversation?.fetchMoreFromLast()
    }

    fun pause() {
        cancelScheduledCheck()
    }

    private fun cancelScheduledCheck() {
        handler.removeCallbacks(scrollCheckTask)
    }

    fun updateReadState(id: String, previousMessage: String, nextMessage: String): Boolean {
        var needUpdate = false
        if (conversation == null) {
            return false
        }
        // Check load more message from previousMessage
        if (id == previousMessage && conversation.shouldFetchAfterFirst(id) || conversation.isNewerThanRange(id, previousMessage)) {
            needUpdate = true
            conversation.loadPage(id, true, 10)
        }
        // Check load more message from nextMessage
        if (id == nextMessage && conversation.shouldFetchAfterLast(id) || conversation.isNewerThanRange(id, nextMessage)) {
            needUpdate = true
            conversation.loadPage(id, false, 10)
        }
        return needUpdate
    }

    private fun markLastVisibleRead() {
        if (!readReceiptsEnabled || conversation == null) {
            return
        }

        // This cast throws if the list does not use a LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        if (lastVisiblePosition == RecyclerView.NO_POSITION) {
            return
        }

        val uri = conversation.getMessageUriAt(lastVisiblePosition)
        val pageInfo = conversation.getPageAround(lastVisiblePosition)
        if (pageInfo != null) {
            // An exhausted page asks for more messages; otherwise both sides are checked against
            // the page's backward and forward IDs.
            if (pageInfo.exhausted) {
                conversation.fetchMoreMessages(uri, true)
            } else {
                conversation.fetchIfNewer(uri, pageInfo.backwardCheckMsgId)
                conversation.fetchIfOlder(pageInfo.forwardCheckMsgId, uri)
            }
        }
    }

    companion object
}
