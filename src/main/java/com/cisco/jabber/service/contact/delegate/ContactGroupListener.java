/*
 * Each callback carries no data, so an implementer reads the changed contacts or groups from their
 * source.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Follows changes of the buddy list's contacts and groups.
 */
public interface ContactGroupListener {
    void onContactsChanged();

    void onGroupListChanged();

    void onContactsRemoved();
}
