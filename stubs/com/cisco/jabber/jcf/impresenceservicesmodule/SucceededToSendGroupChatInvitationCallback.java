// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** Told when the invitations to a group chat reached the server. */
public class SucceededToSendGroupChatInvitationCallback {
    public void OnSucceededToSendGroupChatInvitationResultReceived() {
    }
}
