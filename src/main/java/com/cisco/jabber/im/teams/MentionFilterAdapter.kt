/*
 * Holds mention suggestions for a RecyclerView, optionally with a leading "all" row that shifts
 * every contact one position down. setContacts replaces the list and the flag together and redraws
 * everything. itemAt and notifyContactChanged convert between adapter positions and list indices.
 * getContact maps a row back to a Contact for ContactFinder.
 */
package com.cisco.jabber.im.teams

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.widget.update.ContactFinder
import app.compat.ViewUtils
import search.ContactItem
import search.ConversationContact
import app.ui.RecyclerItemCallback

class MentionFilterAdapter(
        private val onItemClickListener: RecyclerItemCallback<ContactItem>) :
        RecyclerView.Adapter<MentionViewHolder>(), ContactFinder {
    private var contacts: List<out ContactItem> = ArrayList<ContactItem>()
    private val allItem: AllChatFilterItem = AllChatFilterItem()
    private var includeAll: Boolean = false

    override fun getContact(position: Int): Contact? {
        // Positions outside 0 until itemCount give null before any list access.
        if (position < 0 || position >= itemCount) return null
        val item: ContactItem? = itemAt(position)
        // Only ConversationContact rows resolve, so the "all" row and other item kinds return
        // null.
        return if (item is ConversationContact) {
            ContactUtils.getContactByUri(item.uri)
        } else null
    }

    private fun itemAt(position: Int): ContactItem? {
        return if (includeAll) {
            // With includeAll, position 0 is the "all" row and position 3 maps to contacts[2].
            if (position == 0) allItem else contacts.get(position - 1)
        } else contacts.get(position)
    }

    override fun getItemCount(): Int {
        return if (includeAll) contacts.size + 1 else contacts.size
    }

    fun notifyContactChanged(uri: String?) {
        var index: Int = -1
        // Only the first contact with a matching uri is refreshed; a uri with no match does
        // nothing.
        for (i in contacts.indices) {
            if (TextUtils.equals(contacts[i].uri, uri)) {
                index = i
                break
            }
        }
        if (index == -1) return
        // Example: with includeAll, a match at index 2 refreshes adapter position 3.
        notifyItemChanged(if (includeAll) index + 1 else index)
    }

    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        itemAt(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MentionViewHolder {
        val view: View = ViewUtils.inflateLayout(R.layout.teams_mention_filter_item, parent, false)
        return MentionViewHolder(view, onItemClickListener)
    }

    public fun setContacts(searchContacts: List<out ContactItem>, includeAll: Boolean) {
        contacts = searchContacts
        this.includeAll = includeAll
        // Replaces the whole list, so the adapter does no per-row diffing.
        notifyDataSetChanged()
    }
}
