/*
 * A single callback that carries the contact's new URI.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Told when a contact in the buddy list gets a new URI.
 */
public interface ContactStateListener {
    void onContactUriChanged(String contactUri);
}
