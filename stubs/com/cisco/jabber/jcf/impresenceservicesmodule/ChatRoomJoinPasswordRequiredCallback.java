// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Told when a room asks for its password: required is false when no password or a wrong one was given.
 */
public class ChatRoomJoinPasswordRequiredCallback {
    public void OnJoinPasswordRequired(String roomUri, boolean required) {
    }
}
