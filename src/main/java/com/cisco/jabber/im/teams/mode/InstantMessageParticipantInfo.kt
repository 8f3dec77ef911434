/*
 * Holds one chat-room participant as a list item of type 2, copying its URI, admin flag and
 * last-read time at construction. The contact is resolved lazily on first access, and a
 * ContactChangeListener is bound to it then only if a listener was already set. release() tears
 * that binding down and clears the listener.
 */
package com.cisco.jabber.im.teams.mode

import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation
import com.cisco.jabber.utils.ChatUtils
import app.contacts.ContactChangeListener
import app.contacts.ContactUpdateCallback

class InstantMessageParticipantInfo(val participant: InstantMessageParticipant) : TypedItem {
    override fun getType(): Int = 2
    /**
     * Lazy runs once, so the listener must be assigned before the first read or no binding is ever
     * created for this item.
     */
    val infoContact: Contact? by lazy {
        participant.contact?.also { contact ->
            listener?.also { updateCallback ->
                initBinding(contact, updateCallback)
            }
        }
    }
    val uri: String = participant.uri
    val isAdmin: Boolean = participant.chatRoomAffiliation == PersistentChatRoomAffiliation.AffiliationAdmin
    val lastReadTime: Long = participant.lastReadActivityTime

    var listener: ContactUpdateCallback? = null
    private var contactBinding: ContactChangeListener? = null

    private fun initBinding(contact: Contact?, listener: ContactUpdateCallback) {
        // The guard keeps at most one binding per item.
        if (contactBinding == null) {
            contactBinding = ContactChangeListener(contact, listener)
        }
    }

    fun release() {
        contactBinding?.also {
            it.release()
            contactBinding = null
        }
        listener = null
    }

    val displayName: String get() {
        val displayName = participant.displayName?.trim() ?: ""
        // A null or blank display name falls back to a name derived from the contact.
        return displayName.ifEmpty { ChatUtils.getDisplayName(participant.contact) }
    }
}
