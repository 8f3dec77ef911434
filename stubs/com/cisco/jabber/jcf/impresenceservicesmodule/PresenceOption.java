// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * One presence the user can choose: a state and, for a custom option, a message.
 */
public class PresenceOption {
    private final Presence presence;
    private final boolean custom;

    PresenceOption(PresenceState state, String customMessage, boolean custom) {
        this.presence = new Presence(state, customMessage);
        this.custom = custom;
    }

    public Presence getPresence() {
        return presence;
    }

    public boolean getIsCustom() {
        return custom;
    }
}
