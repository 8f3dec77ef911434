/*
 * Copies the service's recent contacts, requested with a limit of 20, into a ContactList or a
 * plain List, keeping the service's order.
 */
package com.cisco.jabber.service.contact.delegate;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;

import contacts.ContactList;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides recent contacts from JCF
 */
public class RecentContactsProvider {
    private final ContactService contactService;

    public RecentContactsProvider(ContactService service) {
        contactService = service;
    }

    public ContactList getRecentContactsList() {
        ContactList contactList = new ContactList();
        // A null vector from the service gives an empty ContactList here.
        ContactVector contactVector = contactService.RecentContactsList(20);
        if (contactVector != null) {
            int count = (int) contactVector.size();
            for (int i = 0; i < count; i++) {
                contactList.add(contactList.size(), contactVector.get(i));
            }
        }
        return contactList;
    }

    public List<Contact> getRecentContacts() {
        List<Contact> contactList = null;
        // Unlike the ContactList version, this returns null when the service gives no vector, so
        // callers must check for null.
        ContactVector contactVector = contactService.RecentContactsList(20);
        if (contactVector != null) {
            int count = (int) contactVector.size();
            contactList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                contactList.add(contactList.size(), contactVector.get(i));
            }
        }
        return contactList;
    }
}
