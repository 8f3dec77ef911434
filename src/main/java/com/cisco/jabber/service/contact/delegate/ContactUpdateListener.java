/*
 * A single callback that passes the updated Contact object of the signed-in user.
 */
package com.cisco.jabber.service.contact.delegate;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * Told by ContactDelegate when the signed-in user's own contact changes.
 */
public interface ContactUpdateListener {
    void onClientUserUpdated(Contact user);
}
