// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A mention in a message being sent: whom (a contact or everybody) and where (byte offsets). */
public class MentionInfo {
    private MentionType mentionType = MentionType.Contact;
    private String contactId = "";
    private long startPosition;
    private long length;

    MentionInfo() {
    }

    MentionType getMentionType() {
        return mentionType;
    }

    public void setMentionType(MentionType mentionType) {
        this.mentionType = mentionType;
    }

    String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
