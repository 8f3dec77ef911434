// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

public class ConferenceEscalationInvite {
    private final String guid;
    private final String conferenceInviteFrom;
    private final ConferenceEscalationType typeOfEscalatedConference;
    private final long utcTimeReceived;

    ConferenceEscalationInvite(String guid, String conferenceInviteFrom, ConferenceEscalationType type,
                               long utcTimeReceived) {
        this.guid = guid;
        this.conferenceInviteFrom = conferenceInviteFrom;
        this.typeOfEscalatedConference = type;
        this.utcTimeReceived = utcTimeReceived;
    }

    public String getGuid() {
        return guid;
    }

    public String getConferenceInviteFrom() {
        return conferenceInviteFrom;
    }

    public ConferenceEscalationType getTypeOfEscalatedConference() {
        return typeOfEscalatedConference;
    }

    public long getUTCTimeReceived() {
        return utcTimeReceived;
    }
}
