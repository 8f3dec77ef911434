/*
 * Shows a dropdown popup under an anchor view that lists ContactItems through a
 * MentionFilterAdapter, sized to fit its rows up to a maximum given by the caller. A
 * PresenceWatcher attached to the list reports presence changes back through
 * onContactPresenceChanged, which asks the adapter to refresh the matching contact. show sets the
 * contents, size and position, then schedules a presence watch refresh. hide dismisses the popup
 * and stops all watching.
 */
package com.cisco.jabber.im.teams

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.presence2.ContactPresenceListener
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.PresenceWatcher
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.microsoft.intune.mam.client.widget.MAMPopupWindow
import search.ContactItem

/**
 * Mention Popup List (@ chat/mention self + space members)
 */
class TeamsMentionPopup(private val context: Context, private val anchor: View, private val clickListener: RecyclerItemCallback<ContactItem>) : ContactPresenceListener {

    private val popupWindow =
            MAMPopupWindow(LayoutInflater.from(context).inflate(R.layout.teams_mention_list, null, false),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // The popup takes no focus, so key input stays with the window behind it, while
                // touches outside it are still delivered to it.
                isFocusable = false
                isOutsideTouchable = true
                val drawable = ColorDrawable()
                drawable.color = context.getColor(R.color.white)
                setBackgroundDrawable(drawable)
            }

    private val recyclerView = (ViewUtils.requireViewById(popupWindow.contentView, R.id.mention_list) as RecyclerView).apply {
        adapter = MentionFilterAdapter(clickListener)
    }

    private val adapter: MentionFilterAdapter = recyclerView.adapter as MentionFilterAdapter

    private val popupController = PresenceWatcher("TeamsMentionListPopupWindow", true, this).apply {
        setRecyclerView(recyclerView)
    }

    fun detachController() {
        popupController.stopWatchAll()
    }

    fun hide() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
            // Watching is stopped here only when the popup was showing at the time of the call.
            detachController()
        }
    }

    fun isShowing() = popupWindow.isShowing

    /**
     * Example: 3 contacts with a self mention and a 48 px row height give 4 × 48 = 192 px.
     */
    private fun calculateHeight(count: Int, hasSelfMention: Boolean): Int {
        var actCount = count
        if (hasSelfMention) {
            actCount += 1
        }
        return actCount * context.resources.getDimensionPixelSize(R.dimen.teams_chat_mention_list_item_height)
    }

    fun show(list: List<ContactItem>, hasSelfMention: Boolean, maxHeight: Int) {
        // Update the height of mention list box, will fold the mention list, when mention list items fit in the height.
        popupWindow.height = maxHeight
        // The popup takes the width of the anchor's parent, not the width of the anchor itself.
        val width = anchor.parent as View

        popupWindow.width = width.width
        // Calculate the height of mention list, List items count + self item count.
        val mentionListHeight = calculateHeight(list.size, hasSelfMention)
        // The height stays at maxHeight when the rows would fill or exceed it, so longer lists
        // scroll inside the popup; for example, maxHeight 400 with 192 needed shrinks the popup to
        // 192.
        if (mentionListHeight < maxHeight) {
            popupWindow.height = mentionListHeight
        }

        adapter.setContacts(list, hasSelfMention)
        // Placed below the anchor and shifted up by 3 pixels.
        popupWindow.showAsDropDown(anchor, 0, -3)
        popupController.scheduleWatchRefresh()
    }

    override fun onContactPresenceChanged(contact: Contact?) {
        // A null contact passes a null uri to the adapter.
        adapter.notifyContactChanged(contact?.uri)
    }

    companion object
}
