/*
 * Renders one search row for either a message hit or a room hit, sharing one layout. bind records
 * the item for the click listener and dispatches on its subtype; both paths bold the query in the
 * room name and a second line, then look up the conversation by room id to draw a contact or team
 * avatar.
 */
package app.search.ui

import android.graphics.Typeface
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.search.MessageSearchResultItem
import com.cisco.jabber.service.im.search.RoomSearchResultItem
import com.cisco.jabber.service.im.search.SearchResultItem
import com.cisco.jabber.system.widgets.AvatarLayout
import com.cisco.jabber.utils.JabberUtils

class SearchItemViewHolder(itemView: View,
                           private val onItemClickListener: RecyclerItemCallback<SearchResultItem>) : RecyclerView.ViewHolder(itemView) {

    private val avatarLayout: AvatarLayout = ViewUtils.requireViewById<AvatarLayout>(itemView, R.id.blockable_avatar_layout)
    private val primaryText: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.primary_text)
    private val secondText: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.second_text)
    private val timestamp: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.timestamp)

    private lateinit var item: SearchResultItem

    init {
        // The listener reads the lateinit item, so bind must have run before a tap; the parent is
        // cast straight to RecyclerView.
        itemView.setOnClickListener { view -> onItemClickListener.onItemAction( view.parent as RecyclerView, this, item )}
    }

    fun bind(searchQuery: String?, item: SearchResultItem) {
        this.item = item
        // Subtypes other than message or room leave every view as it was.
        if (item is MessageSearchResultItem) {
            bindMessageItem(searchQuery, item)
        } else if (item is RoomSearchResultItem) {
            bindRoomItem(searchQuery, item)
        }
    }

    private fun bindMessageItem(searchQuery: String?, item: MessageSearchResultItem) {
        primaryText.text = JabberUtils.highlightMatch(item.roomName, searchQuery, StyleSpan(Typeface.BOLD))
        // The second line reads "sender: message text", with the query highlighted anywhere in
        // that combined string.
        secondText.text = JabberUtils.highlightMatch(item.contactName+": "+item.content, searchQuery, StyleSpan(Typeface.BOLD))
        timestamp.text = item.displayTime
        timestamp.visibility = View.VISIBLE
        bindAvatar(item.roomId)
    }

    private fun bindRoomItem(searchQuery: String?, item: RoomSearchResultItem) {
        primaryText.text = JabberUtils.highlightMatch(item.roomName, searchQuery, StyleSpan(Typeface.BOLD))
        secondText.text = JabberUtils.highlightMatch(item.roomSubHeader, searchQuery, StyleSpan(Typeface.BOLD))
        // Hiding here and showing in bindMessageItem both matter, since a reused holder may move
        // between room and message rows.
        timestamp.visibility = View.GONE
        bindAvatar(item.roomId)
    }

    private fun bindAvatar(roomId : String) {
        // When no conversation matches roomId, the method returns before touching avatarLayout.
        val room = ConversationListManager.getInstance().findConversationByUri(roomId) ?: return

        // One-to-one chats show the other participant's contact avatar, found through the room's
        // remote contact id; any other room gets a team avatar built from the room.
        if (room.isP2PChat) {
            val contact = ContactUtils.getContactByUri(room.remoteContactId)
            avatarLayout.setAvatar(contact)
        } else {
            avatarLayout.setTeamsAvatar(room)
        }
    }
}
