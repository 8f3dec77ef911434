/*
 * Adapts one message search result to SearchResultItem under the message type, reading each field
 * from the wrapped result on demand. Equality and hashing both delegate to the wrapped result, so
 * two items are equal exactly when their results are equal, and hash-based collections deduplicate
 * items by result.
 */
package com.cisco.jabber.service.im.search

import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageSearchResult
import com.cisco.jabber.utils.ChatDateFormatter

class MessageSearchResultItem(private val message: MessageSearchResult) : SearchResultItem {
    override val type: SearchResultItem.SearchResultType
        get() = SearchResultItem.SearchResultType.SEARCH_TYPE_MESSAGE

    val content: String
        get() = this.message.getContent()

    val contactName: String
        get() = this.message.getContactName()

    val id: String
        get() = this.message.getId()

    val roomId: String
        get() = this.message.getRoomId()

    val roomName: String
        get() = this.message.getRoomName()

    /**
     * Same conversion as for files: the raw timestamp is divided by 1000 before formatting.
     */
    val displayTime: String
        get() = ChatDateFormatter.formatDateOrTime(JabberApplication.application, this.message.getUtcTimeStamp() / 1000)

    override fun hashCode(): Int {
        return this.message.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MessageSearchResultItem) {
            return false
        }
        if (this.message != other.message) {
            return false
        }
        return true
    }

    override fun toString(): String {
        // Logs the raw timestamp, not the formatted display time.
        return "SearchResultMessageItem: id: " + this.message.getId() + ", room: " + this.message.getRoomName() + ", timestamp: " + this.message.getUtcTimeStamp()
    }
}
