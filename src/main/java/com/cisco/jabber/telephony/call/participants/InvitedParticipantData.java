/*
 * Row model for an invited number with an optional contact. getTitle supplies the display name
 * that the list callback sorts by, and getType picks the invited row layout. The disconnected
 * flag, false at start, decides whether resending is offered.
 */
package com.cisco.jabber.telephony.call.participants;

import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.profile.Phone;

import java.util.ArrayList;
import java.util.List;

import app.contacts.TitledItem;

/**
 * Row model for someone invited into the conference who has not joined yet. The invitation can be
 * sent again once the first one has failed.
 */
public class InvitedParticipantData implements TitledItem {
    private final String number;
    private final Contact contact;
    private boolean disconnected;

    public InvitedParticipantData(String number, Contact contact) {
        // A null number becomes empty, so no getter ever returns null for it.
        this.number = number == null ? "" : number;
        this.contact = contact;
    }

    public String getNumber() {
        return number;
    }

    public Contact getContact() {
        return contact;
    }

    /** The contact's name, else the invited number. */
    public String getDisplayName() {
        // Falls back to the number, which may be empty, when there is no contact or the contact's
        // name is empty.
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return number;
    }

    /** The numbers the invitation can be sent to again: the one it went to first. */
    public List<Phone> getPhones() {
        List<Phone> phones = new ArrayList<>();
        // An empty number gives an empty list. Otherwise the list holds one phone of unknown type
        // with the contact, which may be null.
        if (!TextUtils.isEmpty(number)) {
            phones.add(new Phone(contact, false, number, Phone.Type.UNKNOWN));
        }
        return phones;
    }

    /** An invitation still under way cannot be resent; one that failed can. */
    public boolean canResend() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    @Override
    public int getType() {
        return ParticipantAdapter.ViewType.INVITED_ITEM;
    }

    @Override
    public String toString() {
        return "InvitedParticipantData: [number:" + number + "],[disconnected:" + disconnected + "]";
    }
}
