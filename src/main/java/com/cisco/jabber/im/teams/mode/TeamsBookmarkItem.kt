/*
 * Mirrors a persistent chat bookmark as mutable fields for the Teams chat list, kept in sync by an
 * observer registered in init. Each observer callback copies the changed value from the bookmark,
 * then posts EventBus events (TeamsBookmarkChangeEvent, ChatFilterEntry or TextHolder) carrying
 * the bookmark's JID so views and filters can refresh. The last message hint becomes preview text
 * whenever it is set, and timestamps become display strings. unregister() detaches the observer;
 * equality and hashing use the cached jid, while ordering puts the newest last message first.
 */
package com.cisco.jabber.im.teams.mode

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.im.teams.TeamsChatFilterAdapter
import com.cisco.jabber.im.teams.TeamsNotifications
import com.cisco.jabber.im.teams.event.TeamsBookmarkChangeEvent
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHint
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHintType
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmark
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmarkObserver
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.utils.ChatDateFormatter
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import app.compat.ActivityFinder
import conversation.ChatFilterEntry
import conversation.TextHolder
import app.ui.emoticons.AccessibilitySpanUtils
import org.greenrobot.eventbus.EventBus

class TeamsBookmarkItem(val bookmark: PersistentChatBookmark) : Comparable<TeamsBookmarkItem> {
    /**
     * Assigned in init and replaced by OnJIDChanged, which first saves the old value in
     * previousJid.
     */
    var jid: String
    var lastMessageHint: MessageHint? = null
        set(value) {
            field = value
            lastMessageText = buildLastMessageText(value)
        }
    var muted: Boolean = false
    var supportMute: Boolean = false
    var isP2PChat: Boolean = false
    var isRead: Boolean = false
    var favorite: Boolean = false
    var remoteContactId: String? = null
    /**
     * Has no initializer; init assigns it from the bookmark.
     */
    var notificationOption: NotificationOption
    var notifiable: Boolean = false
    var name = ""
    var previousJid: String = ""
    var lastMessageText: String = ""
        /**
         * Only the lastMessageHint setter writes this.
         */
        private set(value) {
            field = value
        }
    var lastMessageTime: String = ""

    /**
     * Posted events carry bookmark.jid read at post time, not the cached jid field.
     */
    private val observer = object : PersistentChatBookmarkObserver {
        override fun OnAffiliationChanged() {
            Logger.log(Logger.LoggerModule.IM, TeamsBookmarkItem::class.java, "OnAffiliationChanged", "Uri: $jid")
        }

        override fun OnAvatarChanged() {
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.AVATAR))
        }

        override fun OnErrorInfoChanged() {
        }

        override fun OnIsFavoriteChanged() {
            favorite = bookmark.isFavorite
            EventBus.getDefault().post(ChatFilterEntry(bookmark.jid, TeamsChatFilterAdapter.ChatFilterItem.FAVORITES))
        }

        override fun OnIsNotifiableChanged() {
            notifiable = bookmark.isNotifiable
            EventBus.getDefault().post(ChatFilterEntry(bookmark.jid, TeamsChatFilterAdapter.ChatFilterItem.NOTIFICATION))
        }

        override fun OnIsP2PChatChanged() {
            isP2PChat = bookmark.isP2PChat
            // remoteContactId is refreshed only when the chat becomes P2P; otherwise the earlier
            // value stays.
            if (isP2PChat){
                remoteContactId = bookmark.remoteContactId
            }
            // P2P chats are filed under direct messages, all others under spaces.
            val itemType = when (isP2PChat) {
                true -> TeamsChatFilterAdapter.ChatFilterItem.DIRECT_MESSAGES
                false -> TeamsChatFilterAdapter.ChatFilterItem.SPACES
            }
            EventBus.getDefault().post(ChatFilterEntry(bookmark.jid, itemType))
        }

        override fun OnIsReadChanged() {
            isRead = bookmark.isRead
            // A read change updates both the row content and the unread filter.
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.CONTENT))
            EventBus.getDefault().post(ChatFilterEntry(bookmark.jid, TeamsChatFilterAdapter.ChatFilterItem.UNREAD))
        }

        override fun OnIsSelfMentionedChanged() {
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.CONTENT))
            EventBus.getDefault().post(ChatFilterEntry(bookmark.jid, TeamsChatFilterAdapter.ChatFilterItem.AT_MENTIONS))
        }

        override fun OnJIDChanged() {
            // equals and hashCode use jid, so this changes the item's hash while previousJid keeps
            // the old value.
            previousJid = jid
            jid = bookmark.jid
        }

        override fun OnLastMessageHintChanged() {
            // Goes through the setter, so lastMessageText is rebuilt before the CONTENT event is
            // posted.
            lastMessageHint = bookmark.lastMessageHint
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.CONTENT))
        }

        override fun OnLastMessageUTCTimeStampChanged() {
            // Only the time text changes here, so a TextHolder event is posted instead of a
            // content event.
            lastMessageTime = formatTimestamp(bookmark.lastMessageUTCTimeStamp)
            EventBus.getDefault().post(TextHolder(bookmark.jid))
        }

        override fun OnMutedChanged() {
            muted = bookmark.muted
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.CONTENT))
        }

        override fun OnNameChanged() {
            name = bookmark.name
            // A rename posts both CONTENT and AVATAR events.
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.CONTENT))
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.AVATAR))
        }

        override fun OnNotificationOptionChanged() {
            notificationOption = bookmark.notificationOption
            EventBus.getDefault().post(TeamsBookmarkChangeEvent(bookmark.jid, TeamsBookmarkChangeEvent.Type.CONTENT))
        }

        override fun OnSuppportMuteChanged() {
            supportMute = bookmark.suppportMute
        }
    }

    init {
        jid = bookmark.jid
        previousJid = jid
        muted = bookmark.muted
        supportMute = bookmark.suppportMute
        isP2PChat = bookmark.isP2PChat
        isRead = bookmark.isRead
        favorite = bookmark.isFavorite
        remoteContactId = bookmark.remoteContactId
        notificationOption = bookmark.notificationOption
        notifiable = bookmark.isNotifiable
        // isP2PChat was set above because this setter reads it while building the preview text.
        lastMessageHint = bookmark.lastMessageHint
        lastMessageTime = formatTimestamp(bookmark.lastMessageUTCTimeStamp)

        // Registered last, so callbacks start only after every field is set; unregister() removes
        // it.
        bookmark.addObserver(observer)
    }

    /**
     * Maps the hint type to preview text: a Text hint "hi\nthere" from Ann gives "Ann: hi there"
     * in a space, but just "hi there" in a P2P chat or when the hint failed. File, Image and
     * Invite use resource strings, with "you" variants when the sender is the self URI; any other
     * type gives an empty string.
     */
    private fun buildLastMessageText(hint: MessageHint?): String {
        if (hint == null) {
            return ""
        }

        val you = ContactUtils.isSelfUri(hint.senderId)
        val senderName = JabberUtils.truncateForDisplay(hint.senderName)
        // Newlines become spaces so the preview stays on one line.
        var messageText = if (hint.text.isNullOrEmpty()) "" else hint.text.replace("\n", " ").trim()
        return when (hint.type) {
            MessageHintType.Text -> if (isP2PChat || hint.isFailed) messageText else "$senderName: $messageText"
            MessageHintType.File -> {
                if (hint.isFailed) {
                    JabberApplication.get().getResources().getString(R.string.teams_last_message_hint_file_failed)
                } else if (you) {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_hint_you_file)
                } else {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_hint_file, senderName)
                }
            }
            MessageHintType.Image -> {
                if (hint.isFailed) {
                    JabberApplication.get().getResources().getString(R.string.teams_last_message_hint_image_failed)
                } else if (you) {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_hint_you_image)
                } else {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_hint_image, senderName)
                }
            }
            MessageHintType.Invite -> {
                if (you) {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_join_space)
                } else {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_add_to_space, senderName)
                }
            }
            MessageHintType.RoomCreate -> {
                // Empty room-create text falls back to the bookmark name.
                if (messageText.isEmpty()) {
                    messageText = getBookmarkName()
                }
                if (you) {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_hint_create_space_you, messageText)
                } else {
                    JabberApplication.get().getResources()
                            .getString(R.string.teams_last_message_hint_create_space_other, senderName, messageText)
                }

            }
            else -> ""
        }
    }

    private fun formatTimestamp(timestamp: Long): String {
        return when {
            // The timestamp is divided by 1000 before formatting, e.g. 5000 becomes 5; zero or
            // negative values give an empty string.
            timestamp > 0 -> ChatDateFormatter.formatDateOrTime(JabberApplication.get(), timestamp / 1000)
            else -> ""
        }
    }

    fun markAsRead() {
        bookmark.MarkAsRead()
    }

    fun unregister() {
        bookmark.removeObserver(observer)
    }

    override fun equals(other: Any?): Boolean {
        // Equality uses the cached jid, matching hashCode.
        return other === this || other is TeamsBookmarkItem && TextUtils.equals(jid, other.jid)
    }

    override fun compareTo(other: TeamsBookmarkItem): Int {
        val otherItem = other.bookmark
        // The arguments are reversed, so items with a newer lastMessageUTCTimeStamp sort first; it
        // reads the bookmark directly, not the formatted lastMessageTime.
        return otherItem.lastMessageUTCTimeStamp.compareTo(bookmark.lastMessageUTCTimeStamp)
    }

    override fun hashCode(): Int {
        return jid.hashCode()
    }

    fun getBookmarkName(): String {
        return bookmark.name
    }

    fun getParticipantCount(): Int {
        return bookmark.GetNumberOfParticipants()
    }

    fun getDraftText(): String? {
        // Returns an empty string, never null, when no conversation exists for jid or it has no
        // unsent text; otherwise the draft is passed through ActivityFinder.plainTextOf.
        var unsentText = ""
        val imConversation: IMConversation? = JcfServiceManager.getInstance().getImServiceManager().findConversation(jid)
        if (imConversation != null) {
            unsentText = imConversation.getUnsentMessage() ?: ""
            unsentText = ActivityFinder.plainTextOf(unsentText).toString()
        }
        return unsentText
    }

    fun toEmoticonSpannable(text: String?): Spannable {
        // Null text becomes empty before TeamsNotifications.unescapeHtmlQuotes runs; emoticon
        // spans are added only when the input is non-empty.
        var spann: Spannable = SpannableString(TeamsNotifications.unescapeHtmlQuotes(text ?: ""))
        if (!TextUtils.isEmpty(text)) {
            spann = AccessibilitySpanUtils.spanAllEmoticons(JabberApplication.get(), spann)
        }
        return spann
    }

    fun isSelfMentioned(): Boolean {
        // Read live from the bookmark rather than cached, unlike the other flags.
        return bookmark.isSelfMentioned
    }

    override fun toString(): String {
        return "Teams bookmark Jid:$jid, name: ${getBookmarkName()}"
    }
}
