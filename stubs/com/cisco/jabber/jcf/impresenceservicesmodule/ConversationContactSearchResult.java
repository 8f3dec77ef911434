// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A participant of a conversation that matched a contact search in it. */
public class ConversationContactSearchResult {
    private final String contactId;
    private final String contactName;

    ConversationContactSearchResult(String contactId, String contactName) {
        this.contactId = contactId;
        this.contactName = contactName;
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }
}
