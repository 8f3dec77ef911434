/*
 * Shows the pending chat messages and closes itself once none remain. On create it takes the list
 * holder from the IM service, gives its current messages to a ChatMessageAdapter and subscribes to
 * change events; on destroy it unsubscribes. Each ChatMsgChangedEvent becomes the matching
 * RecyclerView notification, and after every event the activity finishes if the holder reports it
 * is empty.
 */
package com.cisco.jabber.im.htmlchat

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.startup.BaseActivity
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.ChatMsgChangedEvent
import com.cisco.jabber.utils.Logger

class InvitationActivity : BaseActivity(), InvitationListener {
    private lateinit var invitationRecyclerView: RecyclerView
    private lateinit var invitationAdapter: ChatMessageAdapter
    private lateinit var invitationDelegate: InvitationList

    public override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_invitation)
        invitationRecyclerView = findViewById(R.id.chat_invitation_list)
        invitationAdapter = ChatMessageAdapter()
        invitationDelegate = JcfServiceManager.getInstance().imServiceManager.imServiceDelegate.htmlChatManager
        invitationAdapter.setMessages(invitationDelegate.getMessages())
        invitationRecyclerView.setAdapter(invitationAdapter)
        // The listener is registered last, so no event can reach onChatMsgChanged before the
        // lateinit adapter is assigned.
        invitationDelegate.addListener(this)
    }

    public override fun onMAMDestroy() {
        super.onMAMDestroy()
        // Paired with addListener in onMAMCreate so the holder stops calling back into a destroyed
        // activity.
        invitationDelegate.removeListener(this)
    }

    override fun onChatMsgChanged(event: ChatMsgChangedEvent) {
        val startPosition = event.position
        val count = event.count
        Logger.log(Logger.LoggerModule.IM, InvitationActivity::class.java, "onInvitationChanged", null)
        when (event.type) {
            ChatMsgChangedEvent.Type.ADD -> invitationAdapter.notifyItemRangeInserted(startPosition, count)

            ChatMsgChangedEvent.Type.REMOVE -> invitationAdapter.notifyItemRemoved(startPosition)

            ChatMsgChangedEvent.Type.UPDATE -> invitationAdapter.notifyItemChanged(startPosition, 0)

            ChatMsgChangedEvent.Type.MOVE -> invitationAdapter.notifyItemMoved(startPosition, event.toPosition)

            ChatMsgChangedEvent.Type.ALL -> invitationAdapter.notifyDataSetChanged()
        }
        // Checked after every event type, so a REMOVE or ALL that empties the holder closes the
        // screen.
        finishIfDone()
    }

    private fun finishIfDone() {
        if (invitationDelegate.isEmpty) {
            finish()
        }
    }
}
