/*
 * Builds chat message objects from native conversation messages by double dispatch through
 * ChatMsgVisitor, and can also tag them with a conversation's uri and type.
 */
package com.cisco.jabber.service.im.data

import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation

object MessageFactory {
    @JvmStatic
    fun <T : BaseConversationChatMsg<*>> createChatMsg(message: ConversationMessage): T {
        return ChatMsgVisitor().run {
            message.AcceptVisitor(this)
            this.message as T
        }
    }

    @JvmStatic
    fun <T: BaseConversationChatMsg<*>> createChatMsgForConversation(message: ConversationMessage, conversation: InstantMessageConversation): T {
        return createChatMsg<T>(message).apply {
            updateUri(conversation.uri, conversation.conversationType)
        }
    }
}
