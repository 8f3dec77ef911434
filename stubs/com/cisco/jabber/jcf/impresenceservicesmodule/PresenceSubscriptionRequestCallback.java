// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * Told when a contact asks to see the user's presence and the request action says to ask the user.
 */
public class PresenceSubscriptionRequestCallback {
    public void OnPresenceSubscriptionRequest(Contact contact) {
    }
}
