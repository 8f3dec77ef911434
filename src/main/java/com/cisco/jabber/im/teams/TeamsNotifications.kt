/*
 * Turns a MessageHint into notification text by choosing a localized template for the hint's type,
 * and falls back to a generic text when the chosen branch produces nothing. buildMessageText is
 * the entry point: it truncates the sender name, wraps it in a mention header where needed, builds
 * a body through the private builders, then adds a sender prefix unless the type opts out or the
 * header is blank. Two further helpers resolve a conversation uri through the instant message
 * manager and replace four HTML quote entities with typographic quotes.
 */
package com.cisco.jabber.im.teams

import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHint
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHintType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.JabberUtils

/**
 * Notification contents
 */
class TeamsNotifications {

    companion object {

        /**
         * Resolves a chat id, conversation uri or any other kind of uri to the real conversation uri.
         */
        @JvmStatic
        fun resolveConversationUri(uri: String): String {
            return JcfServiceManager.getInstance().imServiceManager.getInstantMessageManager().getConversationRealUri(uri)
        }

        private fun buildInviteText(senderName: String, spaceName: String): String {
            // Only senderName decides between the untitled variants, so a sender with a blank
            // spaceName gets the untitled form.
            return when {
                senderName.isNotEmpty() && spaceName.isNotEmpty() -> {
                    // sender (space)
                    JabberApplication.getInstance().resources.getString(R.string.invite_people_to_space_hint, senderName, spaceName)
                }
                senderName.isNotEmpty() -> {
                    // sender (Untitled space)
                    JabberApplication.getInstance().resources.getString(R.string.invite_people_to_space_untitled, senderName)
                }
                else -> {
                    // Untitled space, no sender
                    JabberApplication.getInstance().resources.getString(R.string.invite_people_to_space_untitled_no_sender)
                }
            }
        }

        private fun applyMentionHeader(senderName: String, isSelfMentioned: Boolean, isP2PChat: Boolean): String {
            // Add the mention header to the sender name in notification.
            // Mentions message in 1:1 chat do not need to show mention header.
            if (isP2PChat) {
                // This blank result makes buildMessageText skip the sender prefix in 1:1 chats.
                return ""
            }
            var resultSenderName = senderName
            if (isSelfMentioned) {
                resultSenderName = JabberApplication.getInstance().resources.getString(R.string.teams_mention_notification_header, resultSenderName)
            }
            return resultSenderName
        }

        private fun buildFileShareText(count: Int): String {
            // A count of 1 has its own string, and any other count, including 0, uses the plural
            // string filled with the count; for example, 3 gives the plural text with 3.
            return if (count == 1) {
                JabberApplication.getInstance().resources.getString(R.string.share_one_file_content)
            } else {
                JabberApplication.getInstance().resources.getString(R.string.share_multiply_file_content, count)
            }
        }

        private fun buildImageShareText(count: Int): String {
            return if (count == 1) {
                JabberApplication.getInstance().resources.getString(R.string.share_one_image_content)
            } else {
                JabberApplication.getInstance().resources.getString(R.string.share_multiply_image_content, count)
            }
        }

        private fun buildUnknownText(senderName: String): String {
            // An empty sender falls back to the encrypted_notification string.
            return if (senderName.isNotEmpty()) {
                JabberApplication.getInstance().resources.getString(R.string.teams_notification_unknown_with_sender, senderName)
            } else {
                JabberApplication.getInstance().resources.getString(R.string.encrypted_notification)
            }
        }

        /**
         * Only these four named entities are replaced, so "&ldquo;hi&rdquo;" becomes “hi” while
         * entities such as &amp; are left as they are.
         */
        fun unescapeHtmlQuotes(message: String) = message.replace("&lsquo;", "\u2018").replace("&rsquo;", "\u2019")
                .replace("&ldquo;", "\u201c").replace("&rdquo;", "\u201d")

        @Suppress("ComplexMethod")
        fun buildMessageText(hint: MessageHint?): String {
            // Calculate  final message
            if (hint == null) {
                return ""
            }

            // The truncated name feeds the mention header as well as the invite and unknown texts.
            val senderName = JabberUtils.truncateForDisplay(hint.senderName)

            val mentionSenderName = applyMentionHeader(senderName, hint.isSelfMentioned, hint.isP2PChat)

            // Cleared for Invite and Unknown, whose builders place the sender themselves.
            var prependSender = true

            // text
            var messageText: String = when (hint.type) {
                MessageHintType.File -> {
                    // For example, two files with the comment "see these" give the plural file
                    // text, then a newline, then "see these".
                    buildFileShareText(hint.fileCount) + if ((hint.text.isNullOrEmpty())) {
                        ""
                    } else {
                        // Comment text goes on the next line.
                        "\n" + hint.text
                    }
                }
                MessageHintType.Image -> {
                    buildImageShareText(hint.fileCount) + if ((hint.text.isNullOrEmpty())) {
                        ""
                    } else {
                        // Comment text goes on the next line.
                        "\n" + hint.text
                    }
                }
                MessageHintType.Invite -> {
                    // No sender name as prefix.
                    prependSender = false
                    buildInviteText(senderName, hint.roomTitle)
                }
                MessageHintType.Unknown -> {
                    // No sender name as prefix for unknown type.
                    prependSender = false
                    buildUnknownText(senderName)
                }
                else -> hint.text
            }

            // An empty body from any branch is replaced by the unknown text and gets no sender
            // prefix.
            if (messageText.isEmpty()) {
                messageText = buildUnknownText(senderName)
            } else if (prependSender && mentionSenderName.isNotEmpty()) {
                // sender: <text>
                messageText = JabberApplication.getInstance().resources.getString(R.string.teams_notification_sender_with_colon, mentionSenderName, messageText)
            }
            return messageText
        }
    }
}
