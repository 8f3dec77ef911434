/*
 * Keeps a process-wide map from contact id to Contact. Every access is synchronized on the class,
 * so reader threads and clearData do not interleave, and a second put for the same id replaces the
 * first.
 */
package com.cisco.jabber.csf.addressbook;

import java.util.HashMap;
import java.util.Map;

/**
 * Address book contacts read while the contact list loads, by contact id, so the predictive
 * search does not read the same person twice. Emptied once the list has loaded, after which the
 * address book is read again on demand.
 */
public final class LocalContactList {
    private static final Map<String, Contact> contacts = new HashMap<>();

    private LocalContactList() {
    }

    static synchronized Contact get(String contactId) {
        return contacts.get(contactId);
    }

    static synchronized void put(Contact contact) {
        contacts.put(contact.contactId, contact);
    }

    public static synchronized void clearData() {
        contacts.clear();
    }
}
