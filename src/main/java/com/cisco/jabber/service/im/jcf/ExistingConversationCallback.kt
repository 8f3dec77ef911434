/*
 * Turns a framework callback into an app event: when a conversation already exists, the callback
 * posts a RoomUriEvent with that conversation's URI through the default EventDispatcher, where its
 * subscribers receive it.
 */
package com.cisco.jabber.service.im.jcf

import app.chatroom.RoomUriEvent
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationAlreadyExistsCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation
import events.EventDispatcher

/**
 * Only the uri of the existing conversation goes into the posted event. The conversation object
 * itself is not forwarded.
 */
class ExistingConversationCallback : ConversationAlreadyExistsCallback() {
    override fun OnConversationAlreadyExists(instantMessageConversation: InstantMessageConversation) {
        EventDispatcher.getDefault().post(RoomUriEvent(instantMessageConversation.uri))
    }
}
