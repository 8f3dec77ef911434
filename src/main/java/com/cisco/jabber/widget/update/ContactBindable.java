package com.cisco.jabber.widget.update;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * A row that shows one contact and can redraw its avatar or presence without a full rebind.
 * AdapterPayloadDispatcher calls these for the partial updates it delivers.
 */
public interface ContactBindable {
    /** The contact the row shows now, or null. */
    Contact getContact();

    /** The contact's photo changed; photoPath is the new local file. */
    void bindAvatar(String contactUri, String photoPath);

    /** The contact's presence changed. */
    void bindPresence();
}
