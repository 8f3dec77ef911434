/*
 * Value holder for one voicemail recipient; the address given to the constructor serves as both
 * its id and its key.
 */
package com.cisco.jabber.vvm;

import java.io.Serializable;

/**
 * A person a voicemail can be sent to: a display name and the mail address of the voicemail
 * server, which is also its id and its key. Serializable so a list of them survives in a bundle.
 */
public class VMContact implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final String id;

    public VMContact(String displayName, String smtpAddress) {
        this.displayName = displayName;
        this.id = smtpAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    /**
     * Two entries with the same key name the same person.
     */
    public String getKey() {
        // equals and hashCode are not overridden, so two objects with the same key are still
        // unequal; compare keys to match people.
        return id;
    }

    @Override
    public String toString() {
        return "VMContact{" + displayName + ", " + id + "}";
    }
}
