// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

public class ConversationServiceObserver {
    public void OnCapabilitiesChanged() {
    }

    public void OnConversationsChanged(ConversationVector addedConversations, ConversationVector removedConversations) {
    }

    public void OnUserBridgeGuestPINChanged() {
    }

    public void OnUserBridgeHostPINChanged() {
    }

    public void OnUserBridgeUriChanged() {
    }
}
