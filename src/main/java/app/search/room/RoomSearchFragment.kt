/*
 * Room search screen: it sets the shared search base to the Room search type. When a room result
 * is acted on, it opens a chat for that room in the host activity through the conversation list
 * manager.
 */
package app.search.room

import androidx.recyclerview.widget.RecyclerView
import com.cisco.jabber.contact.search.BaseSearchFragment
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.jcf.impresenceservicesmodule.SearchType
import com.cisco.jabber.service.im.search.RoomSearchResultItem
import com.cisco.jabber.service.im.search.SearchResultItem

class RoomSearchFragment : BaseSearchFragment() {

    override fun initSearchType() = setSearchType(SearchType.Room)

    override fun onItemAction(view: RecyclerView, holder: RecyclerView.ViewHolder, item: SearchResultItem) {
        // Any other result kind is ignored, so no action happens for it.
        if (item is RoomSearchResultItem) {
            ConversationListManager.getInstance().startChat(
                item.roomId,
                activity
            )
        }
    }
}
