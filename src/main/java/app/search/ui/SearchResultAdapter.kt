/*
 * Backs the search results list with one flat item list whose entries choose their row layout by
 * result type. getItemViewType returns the type's enum ordinal, onCreateViewHolder maps that
 * ordinal to a layout and holder, and onBindViewHolder hands the current query to the matching
 * holder. A single progress entry can be appended and later removed around loads.
 */
package app.search.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.search.file.FileSearchViewHolder
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.search.StateViewHolder as SearchStateViewHolder
import com.cisco.jabber.service.im.search.SearchResultItem

class SearchResultAdapter(private var onItemClickListener: RecyclerItemCallback<SearchResultItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Changed by addItems, showProgress and hideProgress without any change notification; only
     * clearItems calls notifyDataSetChanged.
     */
    private val items = mutableListOf<SearchResultItem>()
    private var searchQuery: String? = null
    /**
     * One reused instance; hideProgress removes it with List.remove, which deletes the first
     * element equal to it.
     */
    private val progressItem = SearchStateItem()

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    fun addItems(items: List<SearchResultItem>) {
        this.items.addAll(items)
    }

    fun showProgress() {
        items.add(progressItem)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // State rows have no branch here, so their holder is created but never bound.
        when (holder.itemViewType) {
            SearchResultItem.SearchResultType.SEARCH_TYPE_MESSAGE.ordinal,
            SearchResultItem.SearchResultType.SEARCH_TYPE_ROOM.ordinal ->
                (holder as SearchItemViewHolder).bind(searchQuery, items[position])

            SearchResultItem.SearchResultType.SEARCH_TYPE_FILE.ordinal ->
                (holder as FileSearchViewHolder).bind(searchQuery, items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Message and room results share the item_teams_search layout and SearchItemViewHolder,
        // files get their own layout and holder, and a view type with no branch throws
        // IllegalStateException.
        when (viewType) {
            SearchResultItem.SearchResultType.SEARCH_TYPE_MESSAGE.ordinal, SearchResultItem.SearchResultType.SEARCH_TYPE_ROOM.ordinal -> {
                val view = ViewUtils.inflateLayout(R.layout.item_teams_search, parent, false)
                return SearchItemViewHolder(
                    view, onItemClickListener
                )
            }

            SearchResultItem.SearchResultType.SEARCH_TYPE_FILE.ordinal -> {
                val view = ViewUtils.inflateLayout(R.layout.item_teams_file_search, parent, false)
                return FileSearchViewHolder(
                    view, onItemClickListener
                )
            }

            SearchResultItem.SearchResultType.SEARCH_TYPE_STATE.ordinal -> {
                val view = ViewUtils.inflateLayout(R.layout.search_item_state, parent, false)
                return SearchStateViewHolder(
                    view
                )
            }

            else -> throw IllegalStateException()
        }
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun hideProgress() {
        items.remove(progressItem)
    }

    /**
     * Only rows bound after this call use the new query; rows already bound keep their earlier
     * highlighting.
     */
    fun setSearchQuery(q: String?) {
        searchQuery = q
    }

}
