/*
 * Fills one reused list row with a bookmarked conversation. bind stores the item, fills avatar,
 * presence and text, and then subscribes to the item's presence when private presence is on.
 * bindText first makes the status icon visible and then picks one of two paths. One-to-one chats
 * use only the mute and read state. Group bookmarks combine the global notification option with
 * the bookmark's own option and pass the result to applyIconState as read and default flags. Every
 * icon path may hide the icon, so bindText must reset its visibility before choosing one.
 */
package com.cisco.jabber.im.teams

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.system.widgets.AvatarLayout
import app.compat.ViewUtils

class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val nameView: TextView = ViewUtils.requireViewById(itemView, R.id.space_title)
    private val draftView: TextView = ViewUtils.requireViewById(itemView, R.id.imp_chat_list_item_draft_tv)
    private val secondTextView: TextView = ViewUtils.requireViewById(itemView, R.id.second_text)
    private val timeView: TextView = ViewUtils.requireViewById(itemView, R.id.time)
    private val iconView: ImageView = ViewUtils.requireViewById(itemView, R.id.bookmark_icon)
    private val avatarView: AvatarLayout = ViewUtils.requireViewById(itemView, R.id.bookmark_avatar_image)

    private var bookmark: TeamsBookmarkItem? = null

    /**
     * Used only for one-to-one chats. `when (true)` takes the first branch that holds, so mute
     * wins over unread: a muted unread chat shows the off icon. A read chat that is not muted
     * hides the icon.
     */
    private fun applyBookmarkIcon(bookmark: TeamsBookmarkItem) {
        val isRead: Boolean = bookmark.isRead
        when (true) {
            bookmark.muted -> {
                iconView.setImageResource(R.drawable.ic_chat_p2p_off)
            }
            !isRead -> {
                iconView.setImageResource(R.drawable.ic_notification_unread)
            }
            else -> {
                iconView.visibility = View.GONE
            }
        }
    }


    /**
     * Maps the pair (global option, bookmark option) to an icon. An Off bookmark under AllMessages
     * or Mention shows the off icon. A Mention bookmark under global AllMessages shows only the
     * mention icon. Example: global Mention, bookmark AllMessages and already read goes to
     * applyIconState(true, _, true, true), which shows ic_notification_off.
     */
    private fun applyNotificationIcon(bookmark: TeamsBookmarkItem) {
        var preference: NotificationOption = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getGlobalNotificationOption()
        var bookMarkOption: NotificationOption = bookmark.bookmark.getNotificationOption()

        if (preference == NotificationOption.AllMessages) {
            if (bookMarkOption == NotificationOption.Mention) {
                applyIconState(bookmark.isRead, bookmark.isSelfMentioned(), false, false)
            } else if (bookMarkOption == NotificationOption.Off) {
                iconView.setImageResource(R.drawable.ic_chat_p2p_off)
            } else {
                applyIconState(bookmark.isRead, bookmark.isSelfMentioned(), true, false)
            }
        } else if (preference == NotificationOption.Mention) {
            if (bookMarkOption == NotificationOption.AllMessages) {
                applyIconState(bookmark.isRead, bookmark.isSelfMentioned(), true, true)
            } else if (bookMarkOption == NotificationOption.Off) {
                iconView.setImageResource(R.drawable.ic_chat_p2p_off)
            } else {
                applyIconState(bookmark.isRead, bookmark.isSelfMentioned(), false, false)
            }
        } else {
            // Covers every global option other than AllMessages and Mention. Here a bookmark
            // without AllMessages or Mention hides the icon instead of showing the off icon.
            if (bookMarkOption == NotificationOption.AllMessages) {
                applyIconState(bookmark.isRead, bookmark.isSelfMentioned(), true, true)
            } else if (bookMarkOption == NotificationOption.Mention) {
                applyIconState(bookmark.isRead, bookmark.isSelfMentioned(), false, true)
            } else  {
                iconView.setVisibility(View.GONE)
            }
        }
    }

    /**
     * show or hide bookmark icon
     */
    private fun applyIconState(isRead: Boolean, isMentioned: Boolean,
                              isShowRead: Boolean, isShowDefault: Boolean) {
        // Read rows show the off icon only when isShowDefault is set; otherwise they are hidden.
        // Unread rows show the mention icon whenever the user is mentioned, whatever the flags.
        // Unread rows without a mention show the unread icon only when isShowRead is set.
        if (isRead) {
            if (isShowDefault) {
                iconView.setImageResource(R.drawable.ic_notification_off)
            } else {
                iconView.setVisibility(View.GONE)
            }
        } else {
            if (isMentioned) {
                iconView.setImageResource(R.drawable.ic_notification_at)
            } else {
                if (isShowRead) {
                    iconView.setImageResource(R.drawable.ic_notification_unread)
                } else {
                    iconView.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * A null item is stored but touches no views, so the row keeps whatever it showed from its
     * previous binding.
     */
    fun bind(bookmark: TeamsBookmarkItem?) {
        this.bookmark = bookmark
        bookmark?.let {
            bindAvatar(it)
            bindPresence(it)
            bindText(it)

            // Runs on every bind, so scrolling a row back into view subscribes the same jid again.
            if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPrivatePresenceEnabled()) {
                JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().subscribePresence(it.jid);
            }
        }
    }

    fun bindAvatar(bookmark: TeamsBookmarkItem) {
        // Only a one-to-one chat with a non-empty remote id gets a contact avatar, with the
        // bookmark name passed alongside. Group chats and one-to-one chats without an id get the
        // team avatar.
        if (bookmark.isP2PChat  && !bookmark.remoteContactId.isNullOrEmpty()) {
            avatarView.setAvatarWithName(
                    ContactUtils.getContactByUri(bookmark.remoteContactId),
                        bookmark.getBookmarkName())
        } else {
            avatarView.setTeamsAvatar(bookmark)
        }
    }

    fun bindPresence(bookmark: TeamsBookmarkItem) {
        // Group rows pass null to clear any presence left from a one-to-one chat this holder
        // showed before.
        if (bookmark.isP2PChat) {
            avatarView.updatePresence(
                    ContactUtils.getContactByUri(bookmark.remoteContactId)
            )
        } else {
            avatarView.updatePresence(null)
        }
    }

    fun bindText(bookmark: TeamsBookmarkItem) {
        nameView.setText(bookmark.getBookmarkName())
        // Unread bookmarks get a bold title.
        nameView.setTypeface( if (bookmark.isRead) Typeface.DEFAULT else Typeface.DEFAULT_BOLD)
        draftView.visibility = if (TextUtils.isEmpty(bookmark.getDraftText()))
            View.GONE else View.VISIBLE
        // A non-empty draft takes the place of the last message in the second line.
        secondTextView.setText(bookmark.toEmoticonSpannable(
                if (TextUtils.isEmpty(bookmark.getDraftText())) bookmark.lastMessageText
                else bookmark.getDraftText()))
        // Checks the resulting text, so an empty draft combined with an empty last message hides
        // the line.
        secondTextView.visibility = if (!TextUtils.isEmpty(secondTextView.text))
            View.VISIBLE else View.GONE
        timeView.setText(bookmark.lastMessageTime)
        // Needed because every icon path may set GONE on this reused view.
        iconView.visibility = View.VISIBLE

        if (bookmark.isP2PChat) {
            applyBookmarkIcon(bookmark)
        } else {
            applyNotificationIcon(bookmark)
        }
    }

}
