// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it handles. */
public class PushedTeamsMessageReceivedCallback {
    public void OnPushedTeamsMessageReceived(MessageHint hint) {
    }
}
