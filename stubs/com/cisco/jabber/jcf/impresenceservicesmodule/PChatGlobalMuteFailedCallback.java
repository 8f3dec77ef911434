// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Told when the server refuses to mute or unmute all rooms.
 */
public class PChatGlobalMuteFailedCallback {
    public void OnGlobalMuteFailed(PChatGlobalMuteError error) {
    }

    public void OnGlobalUnMuteFailed(PChatGlobalMuteError error) {
    }
}
