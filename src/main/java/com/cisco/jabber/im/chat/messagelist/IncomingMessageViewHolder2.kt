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

class IncomingMessageViewHolder2(
    parent: ViewGroup,
    viewType: Int
) : AdvancedFileViewHolder(parent, viewType), ContactBindable {
    private val avatarLayout: AvatarLayout = findViewById(R.id.contactPicture)

    private fun openContactProfile(view: View) {
        val contact = view.getTag() as? Contact
        ContactUtils.openProfile(view.context, contact)
    }

    override fun alignStart() {
        getMessageContainer().gravity = Gravity.START
        getFileInfoContainer().setGravity(Gravity.START)
        getStatusContainer().setGravity(Gravity.START)
    }

    override fun getContact(): Contact? {
        return chatMessage.getSender()
    }

    override fun updateAvatar(uri: String, name: String) {
        avatarLayout.setAvatar(getContact())
    }

    override fun refreshAvatar() {
        avatarLayout.updatePresence(getContact())
    }

    override fun bindFileMessage(msg: AdvancedFileMsg) {
        super.bindFileMessage(msg)
        avatarLayout.setAvatar(msg.getSender())
        refreshAvatar()
        avatarLayout.setTag(msg.getSender())
    }

    init {
        avatarLayout.setOnClickListener({ view ->
            openContactProfile(
                view
            )
        })
        getMessageBubble().setOnLongClickListener(this)
        setFlagIcon(findViewById(R.id.message_flag_incoming))
    }
}
