package com.cisco.jabber.service.contact.delegate;

import java.util.List;

import contact.sync.ContactInfo;

/**
 * Follows the buddy list. Every event has an empty default, so a listener overrides only the
 * events it needs: list screens the list-level ones, the native address book sync the
 * contact-level ones.
 */
public interface ContactListListener {
    /** The contact list has finished loading. */
    default void onContactListLoaded() {
    }

    /** Groups were added, removed or renamed. */
    default void onGroupListChanged() {
    }

    /** Contacts were added to or removed from the list. */
    default void onContactListChanged() {
    }

    /** Contacts were deleted. */
    default void onContactsDeleted() {
    }

    /** These contacts changed. */
    default void onContactsUpdated(List<ContactInfo> contacts) {
    }
}
