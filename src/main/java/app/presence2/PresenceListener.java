/*
 * Callback interface for being told that a contact's block state changed.
 */
package app.presence2;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * Told by PresenceDelegate when a contact is blocked or unblocked.
 */
public interface PresenceListener {
    void onContactBlockChanged(Contact contact);
}
