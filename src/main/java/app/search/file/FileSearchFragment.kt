/*
 * Sets up a search screen for file results and, when a file result is chosen, opens its
 * conversation scrolled to the matching message.
 */
package app.search.file

import androidx.recyclerview.widget.RecyclerView
import com.cisco.jabber.contact.search.BaseSearchFragment
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.jcf.impresenceservicesmodule.SearchType
import com.cisco.jabber.service.im.search.FileSearchResultItem
import com.cisco.jabber.service.im.search.SearchResultItem

class FileSearchFragment : BaseSearchFragment() {
    override fun initSearchType() {
        setSearchType(SearchType.File)
    }

    /**
     * Only a FileSearchResultItem leads anywhere; null or other item types are ignored, and the
     * current activity is passed along with the room id and message id.
     */
    override fun onItemAction(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, item: SearchResultItem?) {
        if (item is FileSearchResultItem) {
            ConversationListManager.getInstance().openChatScrolledToMessage(
                item.roomId,
                item.id, activity)
        }
    }
}
