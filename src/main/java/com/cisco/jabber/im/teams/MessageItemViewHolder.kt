/*
 * Fills one row of a list of MessageItemBase items from the item and from the contact looked up by
 * its contactId. Every piece of view state is set on each bind, including the title typeface and
 * the icon visibility and line limit in both branches. This is needed because a recycled holder
 * may still carry the state of a different kind of item.
 */
package com.cisco.jabber.im.teams

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.teams.mode.MentionMessageItem
import com.cisco.jabber.im.teams.mode.MessageItemBase
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.system.widgets.AvatarLayout

/**
 * bookmark item view holder
 */
class MessageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val avatar = ViewUtils.requireViewById(itemView, R.id.bookmark_avatar_image) as AvatarLayout
    private val title = ViewUtils.requireViewById(itemView, R.id.space_title) as TextView
    private val secondText = ViewUtils.requireViewById(itemView, R.id.second_text) as TextView
    private val time = ViewUtils.requireViewById(itemView, R.id.time) as TextView
    private val icon = ViewUtils.requireViewById(itemView, R.id.bookmark_icon) as ImageView
    private var messageItem: MessageItemBase? = null

    fun bind(messageItem: MessageItemBase) {
        this.messageItem = messageItem
        title.text = messageItem.roomName
        // Holders are recycled, so the title is reset first. Otherwise a bold title from an
        // earlier unread mention would carry over.
        title.typeface = Typeface.DEFAULT


        // Checked once and used both for the title typeface and for the icon and line limit below.
        val isMention = messageItem is MentionMessageItem

        // Only mention items turn bold, and only while unread. Every other item keeps the default
        // typeface.
        if (isMention) {
            (messageItem as MentionMessageItem).also {
                title.typeface = if (it.read) {
                    Typeface.DEFAULT
                } else {
                    Typeface.DEFAULT_BOLD
                }
            }
        }

        // Built by the item itself; maxLines below decides how much of it shows.
        secondText.text = messageItem.buildDisplayText()

        time.text = messageItem.getDisplayTime()

        // SHow/HIde icon.
        if (isMention) {
            // Hide icon, left aligned to the chat title.
            icon.visibility = View.GONE
            // Show ellipsize for line exceeding.
            secondText.maxLines = 1
        } else {
            // Show, left aligned to the chat title.
            icon.visibility = View.VISIBLE
            // The flag image is set again on every bind, together with VISIBLE, since the holder
            // may last have shown a mention with the icon gone.
            icon.setImageResource(R.drawable.ic_bookmark_flag)
            // Non-mention items allow up to five lines, while mentions stay on one.
            secondText.maxLines = 5
        }

        // Looked up on every bind; the same contact feeds both the avatar and the presence.
        val contact: Contact = ContactUtils.getContactByUri(messageItem.contactId)
        bindAvatarContact(contact)
        bindPresence(contact)
    }

    /**
     * With a null contact the avatar is not touched.
     */
    fun bindAvatarContact(contact: Contact?) {
        contact?.also {
            avatar.setAvatar(contact)
        }
    }

    /**
     * Unlike the avatar, presence is updated even when the contact is null.
     */
    fun bindPresence(contact: Contact?) {
        // Force to update presence here.
        avatar.updatePresence(contact)
    }
}
