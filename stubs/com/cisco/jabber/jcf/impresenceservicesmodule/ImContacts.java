// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.List;

/** Participants of conversations are made from the contact service's contacts. */
final class ImContacts {
    private ImContacts() {
    }

    static List<Contact> toList(ContactVector contacts) {
        List<Contact> list = new ArrayList<>();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) != null) {
                    list.add(contacts.get(i));
                }
            }
        }
        return list;
    }

    private static ContactService contactService() {
        return SFHelper.getContactService();
    }

    static Contact contactByUri(String uri) {
        ContactService service = contactService();
        return service == null || uri == null || uri.isEmpty() ? null : service.FindOrCreateContactByUri(uri);
    }

    static Contact contactByUuid(String uuid) {
        ContactService service = contactService();
        return service == null || uuid == null || uuid.isEmpty() ? null : service.FindOrCreateContactByUUID(uuid, "", false);
    }

    static InstantMessageParticipant participantFor(Contact contact, PersistentChatRoomAffiliation affiliation) {
        String uri = contact.getUri() == null ? "" : contact.getUri();
        String name = contact.getDisplayName() == null || contact.getDisplayName().isEmpty() ? uri : contact.getDisplayName();
        return new InstantMessageParticipant(contact, uri, name, contact.IsExternal() || ImServerSide.isExternal(uri), orNone(affiliation));
    }

    static InstantMessageParticipant participantForUri(String uri, PersistentChatRoomAffiliation affiliation) {
        Contact contact = contactByUri(uri);
        if (contact != null) {
            return participantFor(contact, affiliation);
        }
        return new InstantMessageParticipant(null, uri, uri, ImServerSide.isExternal(uri), orNone(affiliation));
    }

    /** The signed-in user, as the contact service knows them. */
    static InstantMessageParticipant self(PersistentChatRoomAffiliation affiliation) {
        ContactService service = contactService();
        Contact me = service == null ? null : service.getClientUser();
        if (me != null) {
            return participantFor(me, affiliation);
        }
        return new InstantMessageParticipant(null, "", "", false, orNone(affiliation));
    }

    private static PersistentChatRoomAffiliation orNone(PersistentChatRoomAffiliation affiliation) {
        return affiliation == null ? PersistentChatRoomAffiliation.AffiliationNone : affiliation;
    }

    /** Finds a participant by the contact's uuid or by uri. */
    static InstantMessageParticipant participantByIdOrUri(List<InstantMessageParticipant> participants, String id) {
        if (id == null) {
            return null;
        }
        for (InstantMessageParticipant p : participants) {
            Contact c = p.getContact();
            if (id.equalsIgnoreCase(p.getUri()) || (c != null && id.equalsIgnoreCase(c.getUUID()))) {
                return p;
            }
        }
        return null;
    }
}
