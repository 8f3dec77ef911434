/*
 * Ties one contact to its Presence object. Construction registers the observer on the presence,
 * and each info or state change logs the contact's URI and passes the contact to the listener.
 * release() removes the observer and drops both references, after which getContact returns null.
 */
package app.presence3;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.Presence;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceObserver;
import com.cisco.jabber.utils.Logger;

import app.presence2.ContactPresenceListener;

public class PresenceContactObserver extends PresenceObserver {

    private Contact contact;
    private Presence presence;
    private ContactPresenceListener listener;

    public PresenceContactObserver(@NonNull Contact contact, @NonNull Presence presence,
                                   ContactPresenceListener listener) {
        this.contact = contact;
        this.presence = presence;
        this.listener = listener;
        // Registration comes last, so contact, presence and listener are all set before any
        // callback can reach this object.
        subscribe();
    }

    private void subscribe() {
        if (presence != null) {
            presence.addObserver(this);
        }
    }

    private void unsubscribe() {
        if (presence != null) {
            presence.removeObserver(this);
        }
    }

    @Override
    public void OnInfoChanged() {
        Logger.log(Logger.LoggerModule.PRESENCE, this, "OnInfoChanged",
                "presence change for contact:"+ contact.getUri());
        listener.onContactPresenceChanged(contact);
    }

    @Override
    public void OnStateChanged() {
        Logger.log(Logger.LoggerModule.PRESENCE, this, "OnStateChanged",
                "presence change for contact:"+ contact.getUri());
        listener.onContactPresenceChanged(contact);
    }

    public void release() {
        // Unsubscribing must run before presence is cleared, because it needs that reference to
        // remove the observer.
        unsubscribe();
        contact = null;
        presence = null;
    }

    public Contact getContact() {
        return contact;
    }
}
