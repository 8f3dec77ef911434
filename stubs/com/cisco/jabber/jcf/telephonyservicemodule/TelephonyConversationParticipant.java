// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;

import java.util.ArrayList;
import java.util.List;

/**
 * One party of a call: its number and name as the phone system reports them, the contact it resolved to,
 * and its state in a conference.
 */
public class TelephonyConversationParticipant {
    private static long nextParticipantId = 1;

    private final String participantId;
    private final String number;
    private final String displayName;
    private final String sipUri;
    private final Contact contact;
    private final boolean localParticipant;
    private final List<TelephonyConversationParticipantObserver> observers = new ArrayList<>();
    private VoiceCallState voiceMediaState = VoiceCallState.Unknown;
    private ConferenceParticipantStatus status = ConferenceParticipantStatus.connected;
    private final String parentUUID = "";
    private boolean audioMuted;
    private boolean hostRole;

    TelephonyConversationParticipant(String number, String displayName, String sipUri, Contact contact,
                                     boolean localParticipant) {
        this.participantId = String.valueOf(nextParticipantId++);
        this.number = number != null ? number : "";
        this.displayName = displayName != null ? displayName : "";
        this.sipUri = sipUri != null ? sipUri : "";
        this.contact = contact;
        this.localParticipant = localParticipant;
    }

    public String getParticipantId() {
        return participantId;
    }

    /**
     * The party this entry is a part of; every party of a call, merged or joined in too, stands on its own.
     */
    public String getParentUUID() {
        return parentUUID;
    }

    public boolean getIsLocalParticipant() {
        return localParticipant;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * The contact the call was started with; it is the contact here, since nothing re-resolves it.
     */
    public Contact getInitialContact() {
        return contact;
    }

    public String getTranslatedNumber() {
        return number;
    }

    public String getCallbackNumber() {
        return number;
    }

    public String getVoiceMediaNumber() {
        return number;
    }

    public String getVoiceMediaDisplayName() {
        return displayName;
    }

    public PhoneNumberType getVoiceMediaPhoneType() {
        return PhoneNumberType.Unknown;
    }

    public VoiceCallState getVoiceMediaState() {
        return voiceMediaState;
    }

    public String getSipUri() {
        return sipUri;
    }

    public ConferenceParticipantStatus getStatus() {
        return status;
    }

    public boolean getAudioMuted() {
        return audioMuted;
    }

    public boolean getIsHostRole() {
        return hostRole;
    }

    /**
     * Whether this party is the one speaking; no audio is analysed here, so never.
     */
    public boolean getActiveSpeaker() {
        return false;
    }

    /**
     * Whether this party shares its screen; nobody does here, as media is a plain stand-in.
     */
    public boolean getPresenting() {
        return false;
    }

    /**
     * A connected far-end party that is not host yet can be made host.
     */
    public boolean getCanBeAssignedHost() {
        return !localParticipant && !hostRole && status == ConferenceParticipantStatus.connected;
    }

    /**
     * A connected far-end party can be muted by the host.
     */
    public boolean getCanBeRemoteMute() {
        return !localParticipant && status == ConferenceParticipantStatus.connected;
    }

    public void addObserver(TelephonyConversationParticipantObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyConversationParticipantObserver observer) {
        observers.remove(observer);
    }

    void setVoiceMediaState(VoiceCallState state) {
        if (voiceMediaState != state) {
            voiceMediaState = state;
            for (TelephonyConversationParticipantObserver observer : new ArrayList<>(observers)) {
                observer.OnVoiceMediaStateChanged();
            }
        }
        if (status != ConferenceParticipantStatus.waitingInLobby) {
            setStatus(state == VoiceCallState.Hold || state == VoiceCallState.RemHold
                    ? ConferenceParticipantStatus.hold : ConferenceParticipantStatus.connected);
        }
    }

    void setAudioMuted(boolean muted) {
        if (audioMuted != muted) {
            audioMuted = muted;
            for (TelephonyConversationParticipantObserver observer : new ArrayList<>(observers)) {
                observer.OnAudioMutedChanged();
            }
        }
    }

    TelephonyConversationParticipant copy() {
        return new TelephonyConversationParticipant(number, displayName, sipUri, contact, localParticipant);
    }

    void setHostRole(boolean host) {
        if (hostRole != host) {
            hostRole = host;
            for (TelephonyConversationParticipantObserver observer : new ArrayList<>(observers)) {
                observer.OnIsHostRoleChanged();
            }
        }
    }

    void setStatus(ConferenceParticipantStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            for (TelephonyConversationParticipantObserver observer : new ArrayList<>(observers)) {
                observer.OnStatusChanged();
            }
        }
    }
}
