package app.contacts;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * Used to be notified when a contact gets updated.
 */
public interface ContactUpdateCallback {

    /**
     * Called when contact is updated.
     */
    void onContactUpdated(Contact contact);
}
