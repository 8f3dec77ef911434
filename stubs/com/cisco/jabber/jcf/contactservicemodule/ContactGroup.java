// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the contact list: one the user made, or a directory group whose members the directory names.
 */
public class ContactGroup {
    private final boolean directoryGroup;
    private String name;
    private final List<Contact> contacts = new ArrayList<>();
    private final List<ContactGroupObserver> observers = new ArrayList<>();

    ContactGroup(String name, boolean directoryGroup) {
        this.name = name;
        this.directoryGroup = directoryGroup;
    }

    public String getName() {
        return name;
    }

    /** Groups are found by their name, which is also their identifier. */
    public String getIdentifier() {
        return name;
    }

    public boolean getIsDirectoryGroup() {
        return directoryGroup;
    }

    public ContactVector getContacts() {
        ContactVector vector = new ContactVector();
        for (Contact contact : contacts) {
            vector.add(contact);
        }
        return vector;
    }

    boolean contains(Contact contact) {
        return contacts.contains(contact);
    }

    public void addObserver(ContactGroupObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ContactGroupObserver observer) {
        observers.remove(observer);
    }

    public void setName(String newName) {
        if (newName == null || newName.equals(name)) {
            return;
        }
        name = newName;
        for (ContactGroupObserver observer : new ArrayList<>(observers)) {
            observer.OnNameChanged();
        }
    }

    public void AddContact(Contact contact) {
        if (contact == null || contacts.contains(contact)) {
            return;
        }
        contacts.add(contact);
        ContactVector added = new ContactVector();
        added.add(contact);
        notifyContactsChanged(added, new ContactVector());
    }

    public void RemoveContact(Contact contact) {
        if (contact == null || !contacts.remove(contact)) {
            return;
        }
        ContactVector removed = new ContactVector();
        removed.add(contact);
        notifyContactsChanged(new ContactVector(), removed);
    }

    /** Moves the contact whose unique id (or URI) is given from this group to the target group. */
    public void MoveContact(String contactId, ContactGroup target) {
        if (target == null || target == this) {
            return;
        }
        for (Contact contact : new ArrayList<>(contacts)) {
            if (contact.GetUniqueContactId().equals(contactId) || contact.getUri().equalsIgnoreCase(contactId)) {
                target.AddContact(contact);
                RemoveContact(contact);
                return;
            }
        }
    }

    void notifyContactsChanged(ContactVector added, ContactVector removed) {
        for (ContactGroupObserver observer : new ArrayList<>(observers)) {
            observer.OnContactsChanged(added, removed);
        }
    }
}
