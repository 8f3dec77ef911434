/*
 * Forwards info changes and display-name changes of one observed contact to a
 * ContactUpdateCallback, passing the contact from getContact. After release, the callback
 * reference is cleared and later change events are ignored.
 */
package app.contacts;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import app.contacts.ContactObserver;

public class ContactChangeListener extends ContactObserver {
        private ContactUpdateCallback listener;

    public ContactChangeListener(Contact contact, ContactUpdateCallback listener) {
            super(contact);
            this.listener = listener;
        }

        @Override
        public void release() {
            super.release();
            // Clearing the callback here is why both change handlers null-check it before calling.
            this.listener = null;
        }

        @Override
        public void OnInfoChanged() {
            if (listener != null)
                listener.onContactUpdated(getContact());
        }

        @Override
        public void OnDisplayNameChanged() {
            if (listener != null)
                listener.onContactUpdated(getContact());
        }
}
