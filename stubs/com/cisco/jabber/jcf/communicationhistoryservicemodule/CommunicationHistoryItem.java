// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;

public class CommunicationHistoryItem {
    private final long eventId;
    private final CommunicationHistoryMediaType mediaType;
    private final CommunicationHistoryCallType callType;
    private final CommunicationHistoryCallProtocolType callProtocolType;
    private final Contact localParticipant;
    private final ContactVector remoteParticipants;
    private final String dialedNumber;
    private final long datetime;
    private final long duration;
    private boolean read;

    CommunicationHistoryItem(long eventId, CommunicationHistoryMediaType mediaType,
                             CommunicationHistoryCallType callType,
                             CommunicationHistoryCallProtocolType callProtocolType, Contact localParticipant,
                             ContactVector remoteParticipants, String dialedNumber, long datetime, long duration,
                             boolean read) {
        this.eventId = eventId;
        this.mediaType = mediaType;
        this.callType = callType;
        this.callProtocolType = callProtocolType;
        this.localParticipant = localParticipant;
        this.remoteParticipants = remoteParticipants;
        this.dialedNumber = dialedNumber;
        this.datetime = datetime;
        this.duration = duration;
        this.read = read;
    }

    public long getEventId() {
        return eventId;
    }

    public CommunicationHistoryMediaType getMediaType() {
        return mediaType;
    }

    public CommunicationHistoryCallType getCallType() {
        return callType;
    }

    public CommunicationHistoryCallProtocolType getCallProtocolType() {
        return callProtocolType;
    }

    public Contact getLocalParticipant() {
        return localParticipant;
    }

    public ContactVector getRemoteParticipants() {
        return remoteParticipants;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public long getDatetime() {
        return datetime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean getIsRead() {
        return read;
    }

    void setRead(boolean read) {
        this.read = read;
    }
}
