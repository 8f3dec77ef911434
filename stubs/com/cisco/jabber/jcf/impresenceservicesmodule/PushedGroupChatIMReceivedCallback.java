// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it handles. */
public class PushedGroupChatIMReceivedCallback {
    public void OnPushedGroupChatInstantMessageReceived(String jid, String plainText, String room, boolean overflow) {
    }

    public void OnPushedAesGroupChatInstantMessageReceived(String jid, String room, boolean overflow) {
    }
}
