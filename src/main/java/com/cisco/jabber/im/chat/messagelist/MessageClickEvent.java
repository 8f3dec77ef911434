package com.cisco.jabber.im.chat.messagelist;

/**
 * Event that is posted when user clicks on the chat message.
 */
public final class MessageClickEvent {
}
