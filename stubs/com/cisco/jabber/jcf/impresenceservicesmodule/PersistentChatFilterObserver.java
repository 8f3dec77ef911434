// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Observer of one filter (PersistentChatFilter.addObserver).
 */
public class PersistentChatFilterObserver {
    public void OnLastPlainTextMessageReceivedChanged() {
    }

    public void OnMessagesChanged(ConversationMessageVector messages, ConversationMessageVector newMessages) {
    }

    public void OnUnreadMessagesCountChanged() {
    }
}
