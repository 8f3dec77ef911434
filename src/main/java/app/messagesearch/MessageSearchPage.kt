/*
 * A search screen for message results only. initSearchType sets the search type that the base
 * fragment uses. When the user taps a result that is a MessageSearchResultItem, its conversation
 * opens scrolled to that message.
 */
package app.messagesearch

import androidx.recyclerview.widget.RecyclerView
import com.cisco.jabber.contact.search.BaseSearchFragment
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.jcf.impresenceservicesmodule.SearchType
import com.cisco.jabber.service.im.search.MessageSearchResultItem
import com.cisco.jabber.service.im.search.SearchResultItem

class MessageSearchPage : BaseSearchFragment() {

    override fun initSearchType() {
        searchType = SearchType.Message
    }

    override fun onItemAction(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, item: SearchResultItem?) {
        // Other result kinds fall through, so tapping them does nothing.
        if (item is MessageSearchResultItem) {
            val messageSearchResultItem = item
            // The item's roomId serves as the chat JID, and its id names the message to scroll to.
            val chatJid = messageSearchResultItem.roomId
            val messageId = messageSearchResultItem.id
            ConversationListManager.getInstance().openChatScrolledToMessage(chatJid, messageId, activity)
        }
    }
}
