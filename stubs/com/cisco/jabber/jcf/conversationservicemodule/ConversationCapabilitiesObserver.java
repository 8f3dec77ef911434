// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

public class ConversationCapabilitiesObserver {
    public void OnBridgeConferencingChanged() {
    }

    public void OnWebExConferencingChanged() {
    }
}
