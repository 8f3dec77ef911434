package com.cisco.jabber.service.im.data

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessage
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.IMPUtils
import com.cisco.jabber.utils.MentionSpanUtils
import com.cisco.jabber.utils.mention.MentionHtml
import app.compat.ActivityFinder
import app.ui.emoticons.AccessibilitySpanUtils
import app.ui.emoticons.Emoticon

/**
 * Instant text message.
 */
class InstantTextMsg
/**
 * Construct the InstantTextMsg object.
 *
 * @param message JCF instant message
 */
(message: InstantMessage) : InstantParticipantMsg<InstantMessage>(message) {
    private var tag: String? = null

    /**
     * Whether this message is marked as hidden.
     */
    var isHidden: Boolean = false

    /**
     * Get emoticons contained in this message.
     *
     * @return emoticons contained in this message.
     */
    var emoticons: Emoticon? = null
        get() {
            // A null result is not cached, so a message without emoticons repeats the lookup on
            // every access.
            if (field == null) {
                field = AccessibilitySpanUtils.findEmoticon(emoticonText)
            }
            return field
        }
        private set
    private var spannedCache: Spannable? = null

    /**
     * Get the plain text of this message.
     *
     * @return the plain text of this message
     */
    private var plainText: String

    /**
     * Get format text of this message.
     *
     * @return the rich text of this message
     */
    private var richText: String

    init {
        // Null contents become empty strings, so later span building never receives null.
        plainText = message.plainTextContent ?: ""
        richText = message.richTextContent ?: ""
    }

    /**
     * Get spanned message text. Lazy init.
     *
     * @return spanned message text
     */
    val spannedText: Spannable
        get() {
            if (spannedCache == null) {
                // Built once with the HTML and link settings of the first access; later setting
                // changes are not picked up until updateFrom replaces the cache.
                spannedCache = buildRichSpannable()
            }
            return spannedCache as Spannable
        }

    /**
     * Return true if this message does not belong to a point-to-point chat.
     *
     * @return true if this message belongs to a group conversation
     */
    val isGroupChat: Boolean
        get() = conversationType != IMConversationType.P2P_CHAT

    /**
     * Get spanned text with emoticon(s) included.
     *
     * @return spanned text
     */
    fun getSpannableWithEmoticons(): Spannable {
        // Not cached, so a new spannable is built on every call.
        val spanned = buildSpannable(richText)
        return AccessibilitySpanUtils.spanAllEmoticons(JabberApplication.get(), spanned)
    }

    fun hasEmoticons(): Boolean {
        return emoticons != null
    }

    private fun buildSpannable(rawContent: CharSequence): Spannable {
        // The HTML setting takes precedence over conversation type: persistent group chats get
        // mention parsing only when HTML is off.
        return if (IMPUtils.isHtmlEnabled()) {
            MentionHtml.htmlToSpannable(JabberApplication.get(), rawContent, false)
        } else if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
            MentionSpanUtils.trimWhitespace(MentionSpanUtils.styleContactLinks(MentionSpanUtils.parseMentionHtml(rawContent), isSelf))
        } else {
            // This branch ignores the rich text and shows the plain text from getDisplayText.
            SpannableString(getDisplayText(JabberApplication.get()))
        }
    }

    private fun buildRichSpannable(): Spannable {
        val spannable = buildSpannable(richText)
        val emoticonSpannable = AccessibilitySpanUtils.spanAllEmoticonsInChat(JabberApplication.get(), spannable)
        // Full link spans when enabled; otherwise only phone numbers become spans.
        return if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isLinkSpanEnabled()) {
            ChatUtils.linkifyAll(emoticonSpannable)
        } else {
            IMPUtils.applyPhoneNumberSpans(emoticonSpannable)
        }
    }

    // Text used to look up emoticons: converted from the rich text when HTML is enabled.
    private val emoticonText: String
        get() = if (IMPUtils.isHtmlEnabled()) {
            ActivityFinder.plainTextOf(richText).toString()
        } else {
            plainText
        }

    /**
     * Get a displayable version of this message.
     *
     * @param context interface for global information about an application environment
     * @return the display text
     */
    override fun getDisplayText(context: Context): String {
        return plainText
    }

    override fun getType(): IChatMsg.MessageTypes {
        return if (isSelf) {
            IChatMsg.MessageTypes.SELF_INSTANT_MESSAGE
        } else IChatMsg.MessageTypes.REMOTE_INSTANT_MESSAGE
    }

    override fun updateFrom(message: IChatMsg) {
        super.updateFrom(message)
        if (message is InstantTextMsg) {
            plainText = message.plainText
            richText = message.richText
            emoticons = message.emoticons
            // Reading spannedText on the other message builds it if needed, so this cache is
            // always non-null afterwards.
            spannedCache = message.spannedText
            tag = message.tag
        }
    }
}
