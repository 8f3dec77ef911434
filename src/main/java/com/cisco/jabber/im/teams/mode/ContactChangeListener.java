/*
 * Callback contract for reacting to a contact's URI change or to an updated Contact object.
 */
package com.cisco.jabber.im.teams.mode;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

public interface ContactChangeListener {
    void onUriChanged(String uri);

    void onContactUpdated(Contact contact);
}
