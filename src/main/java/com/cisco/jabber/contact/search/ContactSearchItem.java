/*
 * Holds one contact search row: the contact plus the query text in force when the row was built,
 * reported as row type 2 so the adapter binds it as a contact.
 */
package com.cisco.jabber.contact.search;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import app.search.ui.RowItem;

public class ContactSearchItem implements RowItem {
    private final Contact contact;
    private final String query;

    ContactSearchItem(Contact contact, String query) {
        this.contact = contact;
        this.query = query;
    }

    @Override
    public int getType() {
        return 2;
    }

    public Contact getContact() {
        return contact;
    }

    public String getQuery() {
        return query;
    }
}
