// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Told when the room catalogue could not be read from the server.
 */
public class FailedToRetrievePersistentChatRoomsCallback {
    public void OnFailedToRetrievePersistentChatRoomsCallback() {
    }
}
