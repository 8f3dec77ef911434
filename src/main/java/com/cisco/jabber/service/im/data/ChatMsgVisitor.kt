/*
 * Turns a JCF conversation message into the app's chat message model by double dispatch: the
 * caller hands this visitor to the message, the matching visit overload runs, and the result is
 * left in message for the caller to read afterwards. Each overload overwrites message, so one
 * visitor holds only the result of the last visit.
 */
package com.cisco.jabber.service.im.data

import com.cisco.jabber.im.robot.BotMessageParser
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVisitor
import com.cisco.jabber.jcf.impresenceservicesmodule.FilterMatchInstantMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.IMCommandMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.SearchMatchInstantMessage

/**
 * Visitor of different types of messages received from JCF
 */
class ChatMsgVisitor : ConversationMessageVisitor() {

    /**
     * Null until a visit runs, and null again after a search match, so readers must check it.
     */
    var message: IChatMsg? = null
        private set

    override fun visit(instantMessage: InstantMessage) {
        // A bot-format message takes priority; only when the parser returns null does the message
        // become plain text.
        val botMessage = BotMessageParser.parse(instantMessage)
        if (botMessage != null) {
            message = botMessage
        } else {
            message = InstantTextMsg(instantMessage)
        }
    }

    override fun visit(imCommandMessage: IMCommandMessage) {
        message = MeetingInviteChatMsg(imCommandMessage)
    }


    override fun visit(informationMessage: InformationMessage) {
        message = InformationMsg(informationMessage)
    }

    override fun visit(advancedFileMessage: AdvancedFileMessage) {
        message = AdvancedFileMsg(advancedFileMessage)
    }

    override fun visit(participantEventMessage: ParticipantEventMessage) {
        message = ParticipantEventChatMsg(participantEventMessage)
    }

    override fun visit(filterMatchInstantMessage: FilterMatchInstantMessage) {
        message = FilterMatchChatMsg(filterMatchInstantMessage)
    }

    override fun visit(searchMatchInstantMessage: SearchMatchInstantMessage) {
        message = null
    }

}
