/*
 * Adapter for the voicemail filter list. Its rows come from VMFilterItem, and the Sent row is
 * hidden when settings disable the Sent box: getItemCount drops by one and itemAt moves the Sent
 * position on to the next entry. Each bind colors the current filter, or Inbox when none is set,
 * and shows an unread badge only on the Unread row. A click passes the row's item to the listener.
 * A data observer is registered on attach and unregistered on detach.
 */
package com.cisco.jabber.vvm

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.config.delegate.SettingsDelegate
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.getColor
import app.ui.RecyclerItemCallback
import app.compat.ViewUtils as ViewLookup

class VMFilterAdapter(
  private val listener: RecyclerItemCallback<VMFilterItem>
) : RecyclerView.Adapter<VMFilterAdapter.FilterViewHolder>() {

  /**
   * Each constant ties a fragment class to its label, empty-state text and empty-state icon, and
   * the declaration order sets the row order. SentVoicemailFragment and UnreadVoicemailFragment
   * take their empty-state resources from here.
   */
  enum class VMFilterItem constructor(
    val fragment: Class<out Fragment>,
    @StringRes val stringResId: Int,
    @StringRes val emptyStringId: Int,
    @DrawableRes val emptyDrawableId: Int
  ) {
    INBOX(InboxFragment::class.java, R.string.vvm_inbox, R.string.no_vvm, R.drawable.empty_list_icon_inbox),
    UNREAD(UnreadVoicemailFragment::class.java, R.string.vvm_unread, R.string.no_vvm, R.drawable.empty_list_icon_unread),
    SENT(SentVoicemailFragment::class.java, R.string.vvm_sent, R.string.no_vvm, R.drawable.empty_list_icon_sent),
    TRASH(TrashFragment::class.java, R.string.vvm_trash, R.string.no_vvm, R.drawable.trash);

  }

  private val systemConfigDelegate: SettingsDelegate =
    JcfServiceManager.getInstance().configManager.settingsDelegate
  private lateinit var accAdapterDataObserver: RecyclerView.AdapterDataObserver
  private var currentFilter: VMFilterItem? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.teams_chat_filter_list_item, parent, false)
    return FilterViewHolder(view, listener)
  }

  /**
   * Example with Sent disabled: the count is 3, positions 0 and 1 give INBOX and UNREAD, and
   * position 2, which holds SENT, returns TRASH. The size check keeps i + 1 inside the array.
   */
  private fun itemAt(i: Int): VMFilterItem {
    val vm = VMFilterItem.values()[i]
    if (systemConfigDelegate.isVoicemailSentBoxDisabled() && vm == VMFilterItem.SENT && i < VMFilterItem.values().size - 1) {
      // Skip the Sent Folder if disabled
      return VMFilterItem.values()[i + 1]
    }
    return vm
  }

  override fun getItemCount(): Int {
    // This must agree with itemAt. Both read the setting on every call, so a change shows on the
    // next layout.
    if (systemConfigDelegate.isVoicemailSentBoxDisabled()) {
      return VMFilterItem.values().size - 1 // skip the Sent type if 'Sent' folder is disabled
    } else {
      return VMFilterItem.values().size
    }
  }

  override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
    val vmItem = itemAt(position)

    // Only Unread takes the service's unread count. Every other row gets 0, so bind hides its
    // badge.
    val vmCount = if (vmItem == VMFilterItem.UNREAD) {
      JcfServiceManager.getInstance().voicemailServiceManager.voicemailListManager.unreadCount.toInt()
    } else 0

    holder.bind(vmItem, currentFilter, vmCount)
  }

  /**
   * Nothing is notified here, so rows show the new filter only once they are bound again.
   */
  fun setCurrentFilter(currentFilter: VMFilterItem) {
    this.currentFilter = currentFilter
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    // A new observer is made on each attach, and onDetachedFromRecyclerView needs this lateinit
    // field to have been set here first.
    accAdapterDataObserver = VMFilterDataObserver(recyclerView, this)
    registerAdapterDataObserver(accAdapterDataObserver)
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    super.onDetachedFromRecyclerView(recyclerView)
    unregisterAdapterDataObserver(accAdapterDataObserver)
  }

  /**
   * View Holder
   */
  inner class FilterViewHolder(
    root: View,
    private val listener: RecyclerItemCallback<VMFilterItem>
  ) : RecyclerView.ViewHolder(root), View.OnClickListener {
    private val primaryText: TextView = ViewLookup.requireViewById(root, R.id.primary_text) as TextView
    private val badgeView: TextView = ViewLookup.requireViewById(root, R.id.bookmark_filter_badge) as TextView
    /**
     * This is the filter the row shows, set by bind, not the screen's current filter, and onClick
     * sends it to the listener.
     */
    private var selectedItem: VMFilterItem? = null

    init {
      itemView.setOnClickListener(this)
    }

    fun bind(item: VMFilterItem, current: VMFilterItem?, count: Int) {
      selectedItem = item
      // set filter name primary text

      primaryText.text = JabberApplication.get().getString(item.stringResId)
            // if we have no selected filter set Inbox to selected
      if (((current == null) and (selectedItem == VMFilterItem.INBOX)) or ((current != null) and (current == selectedItem))) {
        // This highlights the row that matches current, or Inbox when current is null.
        primaryText.setTextColor(this.getColor(R.color.text_color_c8))
      } else {
        primaryText.setTextColor(this.getColor(R.color.list_item_primary_text_color))
      }

      // With no current filter, Inbox is colored but not marked selected.
      itemView.isSelected = (current != null) and (current == selectedItem)

      // set badge count view
      if (count > 0 && selectedItem == VMFilterItem.UNREAD) {
        // The badge appears only on the Unread row and only when its count is above 0.
        badgeView.visibility = View.VISIBLE
        badgeView.text = JabberUtils.formatBadgeCount(count)
      } else {
        badgeView.visibility = View.GONE
      }
    }

    override fun onClick(v: View) {
      // The cast needs the row to be attached to a RecyclerView when it is clicked.
      listener.onItemAction(itemView.parent as RecyclerView, this, selectedItem)
    }
  }
}
