// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite contacts; every change is told to the contact service's observers (OnFavouriteListChanged).
 */
public class FavouriteList {
    private final ContactService service;
    private final List<Contact> contacts = new ArrayList<>();

    FavouriteList(ContactService service) {
        this.service = service;
    }

    public ContactVector getContacts() {
        ContactVector vector = new ContactVector();
        for (Contact contact : contacts) {
            vector.add(contact);
        }
        return vector;
    }

    private boolean addQuietly(Contact contact) {
        if (contact == null || contacts.contains(contact)) {
            return false;
        }
        contacts.add(contact);
        return true;
    }

    public void AddContact(Contact contact) {
        if (addQuietly(contact)) {
            service.notifyFavouriteListChanged();
        }
    }

    public void AddContacts(ContactVector vector) {
        boolean changed = false;
        for (int i = 0; vector != null && i < vector.size(); i++) {
            changed |= addQuietly(vector.get(i));
        }
        if (changed) {
            service.notifyFavouriteListChanged();
        }
    }

    public void RemoveContact(Contact contact) {
        if (contacts.remove(contact)) {
            service.notifyFavouriteListChanged();
        }
    }

    public void RemoveContacts(ContactVector vector) {
        boolean changed = false;
        for (int i = 0; vector != null && i < vector.size(); i++) {
            changed |= contacts.remove(vector.get(i));
        }
        if (changed) {
            service.notifyFavouriteListChanged();
        }
    }

    void clear() {
        contacts.clear();
    }
}
