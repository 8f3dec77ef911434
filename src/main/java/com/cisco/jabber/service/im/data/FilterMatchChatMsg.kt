/*
 * Wraps a filter-match instant message from a group chat room, copying its room, text, participant
 * and unique id once at construction. Identity comes from the message UID. The sender URI reported
 * upward is the room JID, so the message is attributed to the room rather than to the participant.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import android.text.Spannable
import app.ui.emoticons.AccessibilitySpanUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.FilterMatchInstantMessage
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.MentionSpanUtils

class FilterMatchChatMsg(filterMatchInstantMessage: FilterMatchInstantMessage) : InstantParticipantMsg<FilterMatchInstantMessage>(filterMatchInstantMessage) {
    val roomName: String //for group chat
    private val richText: String
    private val roomJid: String
    val participantUri: String
    private val messageUid: String

    override val senderUri: String
        get() = roomJid

    override fun getId(): String {
        return messageUid
    }

    fun getSenderDisplayName(): String {
        val contact = sender
        return JabberUtils.truncateForDisplay(if (contact == null) null else contact.displayName)
    }

    override fun getDisplayText(context: Context): String {
        return richText
    }

    fun getSpannableText(): Spannable {
        // Mention markup is parsed from the rich text first, then self links are highlighted and
        // whitespace is trimmed. Emoticon spans are added last, using the application context.
        val spannable = MentionSpanUtils.trimWhitespace(
                MentionSpanUtils.highlightSelfLinks(MentionSpanUtils.parseMentionHtml(richText)))
        return AccessibilitySpanUtils.spanAllEmoticons(JabberApplication.get(), spannable)
    }

    override fun getType(): IChatMsg.MessageTypes? {
        return IChatMsg.MessageTypes.FILTER_MATCH_INSTANT_MESSAGE
    }

    override fun equals(other: Any?): Boolean {
        // Equality rests on the message UID alone.
        return if (other is FilterMatchChatMsg) {
            messageUid == other.messageUid
        } else false
    }

    init {
        roomName = filterMatchInstantMessage.roomName
        richText = filterMatchInstantMessage.richText
        roomJid = filterMatchInstantMessage.roomJID
        participantUri = filterMatchInstantMessage.participant.uri
        messageUid = filterMatchInstantMessage.messageUID
    }
}
