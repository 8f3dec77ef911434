/*
 * An immutable event that carries the JID whose presence changed for a browser plugin page.
 */
package com.cisco.jabber.app.browserplugin;

/**
 * Posted when the presence of a contact watched for a browser plugin page changes.
 */
public final class ContactOpenEvent {
    private final String jid;

    public ContactOpenEvent(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
