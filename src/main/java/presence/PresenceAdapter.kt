/*
 * Shows a selectable list of presence statuses in a RecyclerView, using one of two row layouts
 * depending on PresenceItem.isCustom. Item equality, and so the selected row, is decided by
 * PresenceComparator rather than by identity. setPresenceList replaces the backing list and
 * notifies a full change. While the adapter is attached, an observer announces the new item count
 * for accessibility.
 */
package presence

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.widget.choice.SelectableAdapter
import app.compat.AccessibilityUtils
import app.compat.ViewUtils

class PresenceAdapter(private var onClickListener: View.OnClickListener) : SelectableAdapter<RecyclerView.ViewHolder, PresenceItem>() {

    /**
     * Items count as equal when compare returns 0, so Away and Busy with the same custom message
     * match.
     */
    private val comparator = PresenceComparator()

    private var presenceList: MutableList<PresenceItem>

    /**
     * Assigned only in onAttachedToRecyclerView; detaching before any attach would throw on this
     * lateinit read.
     */
    private lateinit var accAdapterDataObserver: RecyclerView.AdapterDataObserver

    class PresenceAdapterObserver(private val myRecyclerView: RecyclerView,
                                  private val myAdapter: PresenceAdapter) : RecyclerView.AdapterDataObserver() {
        /**
         * notifyDataSetChanged reaches this observer, so every setPresenceList call announces the
         * count.
         */
        override fun onChanged() {
            super.onChanged()
            AccessibilityUtils.announceItemCount(myRecyclerView, myAdapter.itemCount)
        }
    }

    init {
        this.presenceList = ArrayList()
    }

    private fun isPresenceSelected(info: PresenceItem) = areItemsEqual(singleSelectedItem, info)

    /**
     * Equal or both-null items match first; a single null never matches; otherwise the presences
     * are compared.
     */
    override fun areItemsEqual(left: PresenceItem?, right: PresenceItem?): Boolean = when (left == right) {
        true -> true
        else -> when (left == null || right == null) {
            true -> false
            else -> comparator.compare(left.presence, right.presence) == 0
        }
    }

    override fun getItemCount() = this.presenceList.size

    /**
     * PresenceItem does not override hashCode, so ids are identity-based and change when the list
     * is rebuilt with new objects.
     */
    override fun getItemId(position: Int) = getItem(position).hashCode().toLong()

    /**
     * The layout resource doubles as the view type, letting onCreateViewHolder inflate it
     * directly.
     */
    override fun getItemViewType(position: Int) = when (getItem(position).isCustom) {
        true -> R.layout.item_presence_custom_status
        else -> R.layout.item_presence_status
    }

    override fun getItem(position: Int): PresenceItem = this.presenceList[position]

    fun setPresenceList(presenceList: List<PresenceItem>) {
        // Copies the input so that later changes by the caller do not alter the adapter's rows.
        this.presenceList = ArrayList(presenceList)
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(myRecyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(myRecyclerView)
        this.accAdapterDataObserver = PresenceAdapterObserver(myRecyclerView, this)
        registerAdapterDataObserver(this.accAdapterDataObserver)
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(vh, position)
        val info = getItem(position)
        when (vh.itemViewType) {
            R.layout.item_presence_status -> (vh as PresenceStatusViewHolder).bind(info, this.isInSelectionMode, this.isPresenceSelected(info))
            R.layout.item_presence_custom_status -> (vh as PresenceCustomStatusViewHolder).bind(info, this.isInSelectionMode, this.isPresenceSelected(info), this.onClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = ViewUtils.inflateLayout(viewType, parent, false)
        return when (viewType) {
            R.layout.item_presence_status -> PresenceStatusViewHolder(inflatedView)
            R.layout.item_presence_custom_status -> PresenceCustomStatusViewHolder(inflatedView)
            else -> throw IllegalArgumentException("unknown viewType = $viewType")
        }
    }

    override fun onDetachedFromRecyclerView(myRecyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(myRecyclerView)
        unregisterAdapterDataObserver(this.accAdapterDataObserver)
    }
}
