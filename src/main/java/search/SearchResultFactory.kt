/*
 * Static entry points that wrap each kind of raw search result (file, message, room, conversation
 * contact) in its matching item type; @JvmStatic lets Java callers use them as plain static
 * methods.
 */
package search

import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationContactSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.FileSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.RoomSearchResult
import com.cisco.jabber.service.im.search.FileSearchResultItem
import com.cisco.jabber.service.im.search.MessageSearchResultItem
import com.cisco.jabber.service.im.search.RoomSearchResultItem

object SearchResultFactory
{
    @JvmStatic
    fun wrapFile(fileSearchResult: FileSearchResult) = FileSearchResultItem(fileSearchResult)

    @JvmStatic
    fun wrapMessage(messageSearchResult: MessageSearchResult) = MessageSearchResultItem(messageSearchResult)

    @JvmStatic
    fun wrapRoom(spaceSearchResult: RoomSearchResult) = RoomSearchResultItem(spaceSearchResult)

    // Contacts, unlike the other three, wrap into the local ConversationContact, returned as that
    // concrete type rather than ContactItem.
    @JvmStatic
    fun wrapContact(contactSearchResult: ConversationContactSearchResult) = ConversationContact(contactSearchResult)
}
