/*
 * Callbacks without arguments for the whole list being loaded, changed or cleared.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Follows the state of the whole contact list.
 */
public interface ContactListObserver {
    void onContactListLoaded();

    void onContactListChanged();

    void onContactListCleared();
}
