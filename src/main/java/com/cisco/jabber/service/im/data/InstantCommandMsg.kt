package com.cisco.jabber.service.im.data

import com.cisco.jabber.jcf.impresenceservicesmodule.IMCommandMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode

/**
 * Base implementation of instant command message.
 */
abstract class InstantCommandMsg(msg: IMCommandMessage) : InstantParticipantMsg<IMCommandMessage>(msg) {

    /**
     * Return the command code of this command message.
     *
     * @return the command code of this command message.
     */
    val commandCode: InstantMessageCommandCode? = msg.commandCode
    /**
     * Read once at construction and not refreshed by updateFrom.
     */
    private val handled: Boolean = msg.isHandled

    /**
     * Records whether the user has handled the command.
     */
    abstract fun setHandled(isHandled: Boolean)

    /**
     * True once nothing is left for the user to do with the command.
     */
    abstract fun isResolved(): Boolean
}
