/*
 * Ties one observer's life to a single contact: the constructor registers it with the contact, and
 * release() unregisters it once, guarded by a flag. A null contact is allowed; then neither call
 * touches it, and getContact returns null.
 */
package app.contacts;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * Watches one contact from construction until release(). Subclasses override the framework's
 * On... events they need.
 */
public class ContactObserver extends com.cisco.jabber.jcf.contactservicemodule.ContactObserver {
    private final Contact contact;
    private boolean released;

    public ContactObserver(Contact contact) {
        this.contact = contact;
        if (contact != null) {
            contact.addObserver(this);
        }
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Stops watching the contact. Calling it again does nothing.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (contact != null) {
            contact.removeObserver(this);
        }
    }
}
