// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Observer of one contact group (ContactGroup.addObserver).
 */
public class ContactGroupObserver {
    public void OnNameChanged() {
    }

    public void OnContactsChanged(ContactVector added, ContactVector removed) {
    }
}
