/*
 * Binds one ContactItem to a row that shows its title, its subtitle, and an avatar with presence,
 * and passes taps on the row to the supplied RecyclerItemCallback. bind stores the item, and both
 * the click handler and updateAvatar read it, so bind must run before either of them. updateAvatar
 * can also be called on its own to redraw the avatar for the stored item.
 */
package com.cisco.jabber.im.teams

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.system.widgets.AvatarImageView
import com.cisco.jabber.system.widgets.AvatarLayout
import search.ConversationContact
import search.ContactItem

/**
 * mention contact view holder
 */
class MentionViewHolder(itemView: View, private val clickListener: RecyclerItemCallback<ContactItem>) :
        RecyclerView.ViewHolder(itemView) {

    private val avatar = ViewUtils.requireViewById(itemView, R.id.contact_avatar) as AvatarLayout
    private val displayName = ViewUtils.requireViewById(itemView, R.id.display_name) as TextView
    private val presenceText = ViewUtils.requireViewById(itemView, R.id.presence_text) as TextView

    /**
     * Set only by bind, so a click or an updateAvatar call before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resultContact: ContactItem

    init {
        // Handle item click here.
        itemView.setOnClickListener { view -> onItemClicked(view) }
    }

    private fun onItemClicked(view: View) {
        (view.parent as RecyclerView).also {
            clickListener.onItemAction(it, this, resultContact)
        }
    }

    fun bind(resultContact: ContactItem) {
        this.resultContact = resultContact
        displayName.text = resultContact.title
        presenceText.text = resultContact.subtitle
        updateAvatar()
    }

    fun updateAvatar() {
        val currentContact = resultContact
        // A ConversationContact gets the avatar and presence of the contact looked up by its uri,
        // and any other item gets fixed initials with cleared presence.
        if (currentContact is ConversationContact) {
            val fetchedContact = ContactUtils.getContactByUri(currentContact.uri)
            avatar.setAvatar(fetchedContact)
            avatar.updatePresence(fetchedContact)
        } else {//Change the Self avatar as: @ Mention myself
            val avatarImage = avatar.avatarView as AvatarImageView
            avatarImage.setInitials(itemView.context.getString(R.string.teams_chat_self_mention_text), R.color.black)
            avatar.updatePresence(null)
        }
    }
}
