/*
 * Fills one file-result row from a FileSearchResultItem and sends taps to a shared callback. bind
 * stores the item and writes the space name, the sender-plus-file line, the optional message text,
 * the time and a file-type icon. The click listener, set once in init, reads whatever item was
 * bound last, so bind must run before any tap is handled.
 */
package app.search.file

import android.graphics.Typeface
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.service.im.search.FileSearchResultItem
import com.cisco.jabber.service.im.search.SearchResultItem
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.FileIconResolver

/**
 * The FileSearchViewHolder allows the user to view the details around a file shared
 * in a space that matches the search query.
 */
class FileSearchViewHolder(itemView: View, private val onItemClickListener: RecyclerItemCallback<SearchResultItem>) : RecyclerView.ViewHolder(itemView) {

    private val fileIcon: ImageView = ViewUtils.requireViewById<ImageView>(itemView, R.id.file_image)
    private val spaceName: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.space_name)
    private val fileName: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.file_name)
    private val messageContent: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.message_content)
    private val timestamp: TextView = ViewUtils.requireViewById<TextView>(itemView, R.id.timestamp)

    private lateinit var item: SearchResultItem

    init {
        // The cast assumes the row's direct parent is the RecyclerView; the holder itself and the
        // last bound item are passed on.
        itemView.setOnClickListener { view -> onItemClickListener.onItemAction( view.parent as RecyclerView, this, item )}
    }

    fun bind(searchQuery: String?, item: SearchResultItem) {
        this.item = item
        if (item is FileSearchResultItem) {
            spaceName.text = JabberUtils.highlightMatch(item.roomName, searchQuery, StyleSpan(Typeface.BOLD))
            // Contact name and file name are joined into one string before highlighting, e.g.
            // "Sam" and "report.pdf" give "Sam: report.pdf", so the bold match is applied across
            // the whole combined line.
            val sender = item.contactName+": " + item.fileName
            fileName.text = JabberUtils.highlightMatch(sender, searchQuery, StyleSpan(Typeface.BOLD))

            // Visibility is set in both branches because holders are reused across rows; an empty
            // content string hides the line rather than leaving a blank gap.
            if (item.content.isEmpty()) {
                messageContent.visibility = View.GONE
            } else {
                messageContent.visibility = View.VISIBLE
                messageContent.text = JabberUtils.highlightMatch(item.content, searchQuery, StyleSpan(Typeface.BOLD))
            }

            timestamp.text = item.displayTime
            // The icon is chosen from the file name alone.
            fileIcon.setImageResource(FileIconResolver.getIconResourceForName(item.fileName))
        }
    }
}
