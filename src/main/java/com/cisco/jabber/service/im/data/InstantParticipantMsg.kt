package com.cisco.jabber.service.im.data

import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils

/**
 * Instant message containing sender (i.e. participant) attributes.
 */
abstract class InstantParticipantMsg<T : ConversationMessage>(msg: T) : BaseConversationChatMsg<T>(msg) {

    /**
     * participant may be null; every value derived from it then falls back to an empty string or
     * false instead of throwing.
     */
    private val participant: InstantMessageParticipant? = msg.participant
    @get:JvmName("getSenderContact")
    val sender: Contact? by lazy { participant?.contact }
    /**
     * These flags are read once from the JCF message here and change afterwards only through
     * updateFrom.
     */
    private var failed: Boolean = msg.isFailed
    private var flagged: Boolean = msg.isFlagged
    private var inSending: Boolean = msg.isInSending

    /**
     * Return true if this message is sent by self
     */
    val isSelf: Boolean

    /**
     * Return true if this message failed to be sent.
     *
     * @return true if this message failed to be sent.
     */
    val isFailed: Boolean
        get() = failed

    /**
     * Return true if this instant message is flagged.
     *
     * @return true if this instant message is flagged, false otherwise.
     */
    val isFlagged: Boolean
        get() = flagged

    /**
     * Return true if this message is still under sending
     *
     * @return true if this message is still in sending phase
     */
    val isInSending: Boolean
        get() = inSending

    /**
     * Return raw uri identifying sender.
     *
     * @return raw uri identifying sender.
     */
    override val senderUri: String
        get() = participant?.uri ?: ""

    override val senderName: String
        get() {
            // try JCF representation first
            var senderName = participant?.displayName ?: ""
            // if JCF fails to get sender name, try chat based logic to find sender name.
            if (senderName.isEmpty()) {
                // Fallback when the JCF display name is null or empty; the contact itself may be
                // null here.
                senderName = ChatUtils.getDisplayName(participant?.contact)
            }
            return senderName
        }

    /**
     * Return domain name from sender's account name.
     *
     * @return domain name from sender's account name.
     */
    val senderDomain: String
        get() = sender?.externalDomain ?: ""

    /**
     * Check if im message is from external user.
     *
     * @return true if im message is from external user.
     */
    val isExternal: Boolean
        get() = participant?.isExternal == true || JabberUtils.isExternalContactMismatch(sender)

    init {
        // isSelf is decided once at construction against the current account and is not recomputed
        // by updateFrom.
        isSelf = JcfServiceManager.getInstance().getContactManager().getContactDelegate().isClientUri(participant?.uri)
    }

    override fun updateFrom(message: IChatMsg) {
        super.updateFrom(message)
        if (message is InstantParticipantMsg<*>) {
            // Only the state flags are copied; participant, sender and isSelf keep the values from
            // construction.
            failed = message.failed
            flagged = message.flagged
            inSending = message.inSending
        }
    }
}
