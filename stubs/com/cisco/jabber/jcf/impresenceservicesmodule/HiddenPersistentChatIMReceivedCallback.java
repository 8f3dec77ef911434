// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it handles. */
public class HiddenPersistentChatIMReceivedCallback {
    public void OnHiddenPChatInstantMessageReceived(String uri, String senderUri, InstantMessageParticipant participant, String messageId, IMLabel label, ChatMessageType chatMessageType, boolean haveDetails) {
    }
}
