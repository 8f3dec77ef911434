package com.cisco.jabber.service.im.data

import androidx.annotation.CallSuper
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType

/**
 * The id is fixed at construction and the timestamp changes only through updateFrom. The URI and
 * conversation type keep their defaults until updateUri is called.
 */
abstract class BaseConversationChatMsg<T : ConversationMessage>(val message: T) : IChatMsg {
    private var timestamp: Long
    private val id: String
    var conversationType: IMConversationType
        private set
    private var uri: String
    /**
     * Updates current uri and conversation type.
     * Overriding implementations must call the super method.
     */
    @CallSuper
    open fun updateUri(uri: String, conversationType: IMConversationType) {
        this.uri = uri
        this.conversationType = conversationType
    }

    override fun getId(): String {
        return id
    }

    abstract override fun getType(): IChatMsg.MessageTypes?
    override fun getUtcTimestamp(): Long {
        return timestamp
    }

    fun getConversationUri(): String {
        return uri
    }


    /**
     * Update current message data from updated message.
     *
     * Derived class implementations must call super version of this method.
     *
     * @param message message which data should be used to update current.
     */
    @CallSuper
    open fun updateFrom(message: IChatMsg) {
        // Only the timestamp is copied here. Subclasses copy their own fields after calling this.
        timestamp = message.getUtcTimestamp()
    }

    init {
        timestamp = message.getUtcTimeStamp()
        id = message.getId()
        // These defaults apply until updateUri supplies the real conversation.
        conversationType = IMConversationType.P2P_CHAT
        uri = ""
    }
}
