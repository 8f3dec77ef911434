// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Handed to the app's native dialer; the dialer reports here whether the number was dialled.
 */
public class DialResult {
    private final TelephonyConversation conversation;

    DialResult(TelephonyConversation conversation) {
        this.conversation = conversation;
    }

    public void dialComplete(boolean success) {
        conversation.handoffDialled(success);
    }
}
