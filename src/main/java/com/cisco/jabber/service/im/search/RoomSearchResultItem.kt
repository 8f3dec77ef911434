/*
 * Wraps a room search result as a SearchResultItem of room type, exposing its id, name and
 * sub-header. Equals and hashCode delegate to the wrapped result, so items built from equal
 * results compare equal.
 */
package com.cisco.jabber.service.im.search

import com.cisco.jabber.jcf.impresenceservicesmodule.RoomSearchResult

class RoomSearchResultItem(private val space: RoomSearchResult) : SearchResultItem {
    override val type: SearchResultItem.SearchResultType
        get() = SearchResultItem.SearchResultType.SEARCH_TYPE_ROOM

    val roomId: String
        get() = this.space.getRoomId()

    val roomName: String
        get() = this.space.getRoomName()

    val roomSubHeader: String
        get() = this.space.getRoomSubHeader()

    override fun hashCode(): Int {
        return this.space.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RoomSearchResultItem) {
            return false
        }
        if (this.space != other.space) {
            return false
        }
        return true
    }

    override fun toString(): String {
        // Relies on the wrapped result's own toString for its contents.
        return "SearchResultSpaceItem(space=$space)"
    }
}
