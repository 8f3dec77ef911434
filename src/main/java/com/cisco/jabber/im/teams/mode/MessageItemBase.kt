/*
 * Holds a snapshot of a MessageItem's fields for display and turns null names and content into
 * empty strings. id, contactId and roomId are fixed at construction. refresh re-reads the other
 * fields from the same messageItem, and subclasses supply the display text.
 */
package com.cisco.jabber.im.teams.mode

import android.text.Spannable

import androidx.annotation.CallSuper

import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageItem
import com.cisco.jabber.utils.ChatDateFormatter

abstract class MessageItemBase(private val messageItem: MessageItem) {

    /***message id */
    val id: String = messageItem.id
    open var timeStamp: Long = messageItem.utcTimeStamp

    /**
     * contact id
     */
    val contactId: String = messageItem.contactId

    var contactName: String = messageItem.contactName ?: ""
        private set

    /**
     * group chat room name
     */
    var roomName: String = messageItem.roomName ?: ""
        private set

    /**
     * group chat room id
     */
    val roomId: String = messageItem.roomId

    var content: String = messageItem.content ?: ""
        private set

    fun getDisplayTime(): String{
        // A timestamp of zero or below gives an empty string; otherwise it is divided by 1000
        // before formatting, so 1500 becomes 1.
        if (timeStamp > 0L) {
            return ChatDateFormatter.formatDateOrTime(JabberApplication.get(), timeStamp / 1000)
        }
        return ""
    }

    /**
     * build content for display
     */
    abstract fun buildDisplayText(): Spannable

    /**
     * Subclasses that override refresh must call this so the shared fields stay current.
     */
    @CallSuper
    open fun refresh() {
        roomName = messageItem.roomName ?: ""
        timeStamp = messageItem.utcTimeStamp
        content = messageItem.content ?: ""
        contactName = messageItem.contactName ?: ""
    }
}
