// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Registered on the presence service; told when the presence of a watched contact changes.
 */
public class ContactPresenceUpdatedCallback {
    public void OnContactPresenceUpdated(Contact contact) {
    }
}
