// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Told when a room refuses the user or puts the user out (bookmark is null when the user holds none for the room).
 */
public class PersistentChatRoomConstraintCallback {
    public void OnPersistentChatRoomConstraint(PersistentChatRoomConstraint constraint, String roomUri, PersistentChatBookmark bookmark) {
    }
}
