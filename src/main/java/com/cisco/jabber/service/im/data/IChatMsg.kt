/*
 * Implementations supply the type, the sender fields and one member of each paired getter, and the
 * defaults resolve the other member. All text getters end in getDisplayText or getMessageText. The
 * getText overload without arguments supplies the application context from JabberApplication.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import com.cisco.jabber.droid.JabberApplication

/**
 * One entry of a chat's message list: a message, an invite, a marker or a footer.
 *
 * The list code reads each value under two names (id and message id, UTC timestamp and timestamp,
 * display text and message text). Each pair defaults to its partner, so an entry supplies one name
 * of each pair and the other follows.
 */
interface IChatMsg {

    /**
     * Raw URI of the sender; empty for entries that have none.
     */
    val senderUri: String
        get() = ""

    /**
     * Display name of the sender; empty for entries that have none.
     */
    val senderName: String
        get() = ""

    /**
     * getId and getMessageId each default to the other, as do the timestamp and text pairs below.
     * If an implementation overrides neither member of a pair, a call to either recurses until the
     * stack overflows.
     */
    fun getId(): String = getMessageId()

    fun getMessageId(): String = getId()

    /**
     * Both names return the same long unchanged; no time zone conversion happens here.
     */
    fun getUtcTimestamp(): Long = getTimestamp()

    fun getTimestamp(): Long = getUtcTimestamp()

    /**
     * Example: an entry that overrides only getMessageText to return "hi" returns "hi" from
     * getDisplayText, from both getText overloads and from getMessageText.
     */
    fun getDisplayText(context: Context): String = getMessageText(context)

    fun getMessageText(context: Context): String = getDisplayText(context)

    /**
     * The sender's name, as the plain-text views show it.
     */
    fun getSender(): String = senderName

    fun getText(context: Context): String = getDisplayText(context)

    fun getText(): String = getDisplayText(JabberApplication.get())

    /**
     * The kind of entry; its ordinal is the list's view type.
     */
    fun getType(): MessageTypes?

    enum class MessageTypes {
        // Ordinals double as view type numbers, so inserting or reordering constants changes the
        // numbers of every constant after that point.
        SELF_INSTANT_MESSAGE,
        REMOTE_INSTANT_MESSAGE,
        DATEROLLOVER_MESSAGE,
        TIMESTAMP_MESSAGE,
        INFORMATION_MESSAGE,
        PARTICIPANT_MESSAGE,
        IMCOMMAND_MEETING_HANDLED_MESSAGE,
        IMCOMMAND_MEETING_INVITE_MESSAGE,
        GROUP_INVITE_MESSAGE,
        SEND_FILE_TRANSFER_MESSAGE,
        RECEIVE_FILE_TRANSFER_MESSAGE,
        SEND_ADVANCED_FILE_MESSAGE,
        RECEIVE_ADVANCED_FILE_MESSAGE,
        OUTGOING_SCREEN_CAPTURE_MESSAGE,
        SCREEN_CAPTURE_MESSAGE,
        LOCAL_CONFERENCE_INVITE_MESSAGE,
        BOT_BUTTON_MESSAGE,
        NEW_MESSAGE_MARKER,
        FILTER_MATCH_INSTANT_MESSAGE,
        FOOTER_ACTIVITY_MESSAGE
    }
}
