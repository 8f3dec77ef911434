package com.cisco.jabber.widget.update;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * An adapter that can tell which contact a row shows, so a change of one contact refreshes only
 * its rows.
 */
public interface ContactFinder {
    /** The contact at this adapter position, or null for rows that show none. */
    Contact getContact(int position);
}
