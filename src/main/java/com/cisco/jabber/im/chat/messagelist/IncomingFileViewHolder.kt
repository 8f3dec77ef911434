/*
 * Incoming file row: it aligns header, file info and status to the start, shows the sender's
 * avatar with presence, and opens the sender's profile when the avatar is tapped.
 */
package com.cisco.jabber.im.chat.messagelist

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.cisco.jabber.widget.update.ContactBindable
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.service.im.data.AdvancedFileMsg
import com.cisco.jabber.system.widgets.AvatarLayout

class IncomingFileViewHolder(
    parent: ViewGroup,
    viewType: Int
) : AdvancedFileViewHolder(parent, viewType), ContactBindable {
    private val avatarLayout: AvatarLayout = findViewById(R.id.contactPicture)

    private fun openContactProfile(view: View) {
        val contact = view.getTag() as? Contact
        ContactUtils.openProfile(view.context, contact)
    }

    override fun applyAlignment() {
        getHeaderLayout().gravity = Gravity.START
        getFileInfoLayout().setGravity(Gravity.START)
        getStatusLayout().setGravity(Gravity.START)
    }

    override fun getContact(): Contact? {
        return message.sender
    }

    override fun bindAvatar(uri: String, name: String) {
        avatarLayout.setAvatar(getContact())
    }

    override fun bindPresence() {
        avatarLayout.updatePresence(getContact())
    }

    override fun bindFile(msg: AdvancedFileMsg) {
        super.bindFile(msg)
        avatarLayout.setAvatar(msg.sender)
        bindPresence()
        // The sender is stored as the avatar's tag, so in a recycled row the click listener opens
        // the profile of the message now bound, not of an earlier one.
        avatarLayout.setTag(msg.sender)
    }

    /**
     * Runs after the avatarLayout initializer because Kotlin executes initializers and init blocks
     * in declaration order, so the listener goes onto a view that has already been found.
     */
    init {
        avatarLayout.setOnClickListener({ view ->
            openContactProfile(
                view
            )
        })
        getBubbleView().setOnLongClickListener(this)
        setFlagView(findViewById(R.id.message_flag_incoming))
    }
}
