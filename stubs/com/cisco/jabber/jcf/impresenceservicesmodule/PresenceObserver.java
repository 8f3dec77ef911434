// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Observer of one contact's presence (Presence.addObserver).
 */
public class PresenceObserver {
    public void OnStateChanged() {
    }

    public void OnInfoChanged() {
    }
}
