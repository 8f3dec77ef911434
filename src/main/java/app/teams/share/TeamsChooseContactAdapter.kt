/*
 * Shows a list of bookmarked chats as rows with an avatar, presence, a title and a status line,
 * and reports taps to a callback. The adapter inflates each row and gives its holder the shared
 * click callback. Binding stores the bookmark in the holder, so a later tap can pass that
 * bookmark, the RecyclerView and the holder to the callback. Payload rebinds refresh only the
 * avatar, the presence or the text of a row.
 */
package app.teams.share

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.teams.event.TeamsBookmarkChangeEvent
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem
import com.cisco.jabber.system.widgets.AvatarLayout

/**
 * Rows are read straight from the given list by position, so its contents and size must match the
 * change notifications the adapter receives.
 */
class TeamsChooseContactAdapter(
    private val context: Context,
    private val bookMarkSortedList: List<TeamsBookmarkItem>,
    private val onItemClickListener: RecyclerItemCallback<TeamsBookmarkItem>
) : RecyclerView.Adapter<TeamsChooseContactAdapter.BookmarkViewHolder>() {

    class BookmarkViewHolder(
        itemView: View,
        private val itemClickListener: RecyclerItemCallback<TeamsBookmarkItem>
    ) : RecyclerView.ViewHolder(itemView) {

        private val avatarLayout: AvatarLayout = ViewCompat.requireViewById(itemView, R.id.bookmark_avatar_image)
        private val titleView: TextView = ViewCompat.requireViewById(itemView, R.id.space_title)
        private val secondTextView: TextView = ViewCompat.requireViewById(itemView, R.id.second_text)

        /**
         * The bookmark from the last bind call, or null; a tap does nothing while it is null.
         */
        private var boundBookmark: TeamsBookmarkItem? = null

        init {
            // The listener is set once per holder and reads boundBookmark at tap time, so a
            // recycled holder reports whatever it is currently bound to.
            itemView.setOnClickListener { v ->
                onItemClicked(this, itemClickListener, v)
            }
        }

        private fun onItemClicked(
            holder: BookmarkViewHolder,
            itemClickListener: RecyclerItemCallback<TeamsBookmarkItem>,
            view: View
        ) {
            boundBookmark?.let {
                // The tapped view is the row itself, so its parent is taken to be the
                // RecyclerView; the cast throws if it is anything else.
                itemClickListener.onItemAction(
                    view.parent as RecyclerView,
                    holder,
                    it
                )
            }
        }

        fun bind(context: Context, bookmark: TeamsBookmarkItem?) {
            // Stored before the null check so that a null rebind clears the previous bookmark and
            // a tap cannot report it, although the views keep their old content.
            boundBookmark = bookmark
            if (bookmark == null) return
            bindAvatar(bookmark)
            bindPresence(bookmark)
            bindText(context, bookmark)
        }

        fun bindAvatar(bookmark: TeamsBookmarkItem) {
            // Peer-to-peer chats show the avatar of the contact found by remoteContactId; other
            // chats use the bookmark's own avatar.
            if (bookmark.isP2PChat) {
                avatarLayout.setAvatar(ContactUtils.getContactByUri(bookmark.remoteContactId))
            } else {
                avatarLayout.setTeamsAvatar(bookmark)
            }
        }

        fun bindText(context: Context, bookmark: TeamsBookmarkItem) {
            titleView.text = bookmark.getBookmarkName()
            titleView.setTypeface(
                if (bookmark.isRead) {
                    Typeface.DEFAULT
                } else {
                    Typeface.DEFAULT_BOLD
                }
            )
            // Every bookmark, peer-to-peer or not, gets the status text of the contact found by
            // remoteContactId, passed through the bookmark's toEmoticonSpannable.
            secondTextView.text = bookmark.toEmoticonSpannable(
                com.cisco.jabber.utils.ContactUtils.getStatusText(
                    context,
                    ContactUtils.getContactByUri(bookmark.remoteContactId)
                )
            )
        }

        fun bindPresence(bookmark: TeamsBookmarkItem) {
            if (bookmark.isP2PChat) {
                avatarLayout.updatePresence(ContactUtils.getContactByUri(bookmark.remoteContactId))
            } else {
                // Group bookmarks have no single contact, so null is passed instead of a looked-up
                // one.
                avatarLayout.updatePresence(null)
            }
        }
    }

    override fun getItemCount(): Int = bookMarkSortedList.size

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bind(context, bookMarkSortedList[position])
    }

    override fun onBindViewHolder(
        holder: BookmarkViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full bind. For example, payloads [AVATAR, CONTENT] rebind
        // the avatar and text and leave presence untouched; values outside the three types are
        // ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Rebind only the parts named by the change payloads
            payloads.forEach { payload ->
                when (payload) {
                    TeamsBookmarkChangeEvent.Type.AVATAR ->
                        holder.bindAvatar(bookMarkSortedList[position])
                    TeamsBookmarkChangeEvent.Type.PRESENCE ->
                        holder.bindPresence(bookMarkSortedList[position])
                    TeamsBookmarkChangeEvent.Type.CONTENT ->
                        holder.bindText(context, bookMarkSortedList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = inflater.inflate(
            R.layout.teams_share_list_item,
            parent,
            false
        )
        return BookmarkViewHolder(view, onItemClickListener)
    }
}
