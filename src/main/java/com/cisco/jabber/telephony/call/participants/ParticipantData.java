/*
 * Holds one conference participant for the list. The constructor copies ids, numbers and the
 * contact from a TelephonyConversationParticipant, then initDisplayName picks a label and
 * initSortName builds the string that getTitle returns. Mute, speaker, host role and presenting
 * state are not stored but read from the participant on each call. Contact and participant
 * observers are attached at most once each and detached together by removeObservers. Equality is
 * by participantId and exact class, so a new object for the same participant matches the existing
 * entry.
 */
package com.cisco.jabber.telephony.call.participants;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

import java.util.Objects;

import app.contacts.ContactChangeListener;
import app.contacts.ContactUpdateCallback;
import app.contacts.ParticipantEventCallback;
import app.contacts.ParticipantObserver;
import app.contacts.ParticipantStateCallback;
import app.contacts.TitledItem;

public class ParticipantData implements TitledItem {
    public String participantId;
    public String displayName;
    public String sipUri;
    public String mediaNumber;
    public String participantNumber;
    public String uri;

    public Contact contact;
    public TelephonyConversationParticipant participant;
    /**
     * Holds a grouping prefix, the name and a random suffix; subclasses overriding initSortName
     * use their own prefixes.
     */
    protected String sortName;
    boolean isLocalParticipant;

    private ContactChangeListener contactObserver;
    private ParticipantObserver participantObserver;

    public ParticipantData(TelephonyConversationParticipant participant) {
        this.participant = participant;
        this.participantId = participant.getParticipantId();
        this.contact = participant.getContact();
        this.mediaNumber = participant.getVoiceMediaNumber();
        this.participantNumber = participant.getTranslatedNumber();
        this.sipUri = participant.getSipUri();
        // With no contact, the uri is empty rather than null.
        this.uri = contact == null ? "" : contact.getUri();
        isLocalParticipant = participant.getIsLocalParticipant();
        // Must run last, since the display and sort names read the contact, mediaNumber,
        // isLocalParticipant and the participant's host role.
        initDisplayName();
    } // ParticipantData

    /**
     * Leaves every field null; copy fills the fields before it calls initDisplayName.
     */
    public ParticipantData() {
    } // ParticipantData

    public static ParticipantData createParticipantData(TelephonyConversationParticipant participant) {
        ParticipantData participantData = new ParticipantData(participant);
        Logger.log(LoggerModule.TELEPHONY, ParticipantData.class, "createParticipantData", participantData.toString());
        return participantData;
    } // createParticipantData

     @Override
    public int getType() {
        return ParticipantAdapter.ViewType.IN_CALL;
    }

    @Override
    public String getTitle() {
        return sortName;
    }

    /**
     * Falls back from display name to media number to a localized unknown label. Example: an empty
     * name and an empty number give the general unknown string.
     */
    CharSequence getDisplayLabel(Context context) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        } else if (!TextUtils.isEmpty(mediaNumber)) {
            return mediaNumber;
        } else {
            return context.getText(R.string.general_unknown_std);
        }
    }

    /**
     * Muted takes precedence, so a muted participant flagged as active speaker still shows Muted.
     */
    CallParticipantAudioStatus getAudioStatus() {
        return participant.getAudioMuted() ? CallParticipantAudioStatus.Muted : participant.getActiveSpeaker() ?
                CallParticipantAudioStatus.ActiveSpeaker : CallParticipantAudioStatus.MicOn;
    }

    boolean isHostRole() {
        return participant.getIsHostRole();
    }

    /**
     * Creates the contact listener only once; later calls keep the first callback.
     */
    private void addContactObserver(ContactUpdateCallback listener) {
        if (contactObserver == null) {
            Logger.log(LoggerModule.TELEPHONY, this, "addObserver#Contact", this.toString());
            contactObserver = new ContactChangeListener(contact, listener);
        }
    }

    void addStatusObserver(ContactUpdateCallback contactUpdateCallback, ParticipantStateCallback participantEventCallback) {
        addContactObserver(contactUpdateCallback);
        // participantObserver is shared with addStateObserver, so whichever of the two runs first
        // decides which callback gets participant events.
        if (participantObserver == null) {
            Logger.log(LoggerModule.TELEPHONY, this, "addObserver#Status", this.toString());
            participantObserver = new ParticipantObserver(this, participantEventCallback);
            participant.addObserver(participantObserver);
        }
    }

    public void addStateObserver(ParticipantEventCallback participantEventCallback) {
        if (participantObserver == null) {
            Logger.log(LoggerModule.TELEPHONY, this, "addObserver#State", this.toString());
            participantObserver = new ParticipantObserver(this, participantEventCallback);
            participant.addObserver(participantObserver);
        }
    } // addStateObserver

    void removeObservers() {
        if (contactObserver != null) {
            Logger.log(LoggerModule.TELEPHONY, this, "removeObservers#Contact", this.toString());
            // Nulling the field after release lets addStatusObserver attach fresh observers if the
            // item is added again.
            contactObserver.release();
            contactObserver = null;
        }
        if (participantObserver != null) {
            Logger.log(LoggerModule.TELEPHONY, this, "removeObservers#participantObserver", participantObserver.toString());
            participant.removeObserver(participantObserver);
            participantObserver = null;
        }
    } // removeObservers

    public void initDisplayName() {
        // Uses the contact name first, then the participant's voice media display name, else the
        // empty string, so displayName is never null here.
        String contactDisplayName = contact == null ? "" : contact.getDisplayName();
        if (TextUtils.isEmpty(contactDisplayName)) {
            displayName = TextUtils.isEmpty(participant.getVoiceMediaDisplayName()) ? "" : participant.getVoiceMediaDisplayName();
        } else {
            displayName = contactDisplayName;
        }
        // Every name change rebuilds the sort key, so getTitle reflects the new name.
        initSortName();
    } // initDisplayName

    public void initSortName() {
        // the leading character groups the entries: local, host, named, unknown
        if (isLocalParticipant) {
            sortName = String.valueOf('\u0010');
        } else {
            if (isHostRole()) {
                sortName = "\u0011" + JabberUtils.translateForLocale(displayName);
            } else if (!TextUtils.isEmpty(displayName)) {
                sortName = "\u0012" + JabberUtils.translateForLocale(displayName);
            } else if (!TextUtils.isEmpty(mediaNumber)) {
                sortName = "\u0012" + mediaNumber;
            } else {
                sortName = String.valueOf('\u0013');
            }
        }
        // NUL is below every printable character, so "Ann" sorts before "Anna" instead of being
        // decided by the random digits. The suffix only separates equal names.
        sortName += '\0' + String.valueOf(Math.random()); // make it unique
        Logger.log(LoggerModule.TELEPHONY, this, "initSortName", toString());
    } // initSortName

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps a LobbyParticipantData from
        // equalling a ParticipantData with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        ParticipantData that = (ParticipantData) o;
        return Objects.equals(participantId, that.participantId);
    } // equals

    @Override
    public int hashCode() {
        // Hashing by id alone lets the pending-update HashSet in ParticipantSortedList hold one
        // entry per participant.
        return Objects.hash(participantId);
    } // hashCode

    @Override
    public String toString() {
        return "ParticipantData: [id:" + participantId + "]," +
                "[displayName:" + displayName + "]," +
                "[mediaNumber:" + mediaNumber + "]," +
                "[sortName:" + sortName + "]," +
                "[sipUri:" + sipUri + "]";
    } // toString

    /**
     * The copy shares the participant and contact objects and starts with no observers. Its names
     * are recomputed, so its random sort suffix differs from the original's.
     */
    protected ParticipantData copy() {
        ParticipantData participantData = new ParticipantData();
        participantData.participant = participant;
        participantData.participantId = participantId;
        participantData.contact = contact;
        participantData.mediaNumber = mediaNumber;
        participantData.participantNumber = participantNumber;
        participantData.sipUri = sipUri;
        participantData.uri = uri;
        participantData.isLocalParticipant = isLocalParticipant;
        // Called after all fields are set, because it reads participant, contact, mediaNumber and
        // isLocalParticipant.
        participantData.initDisplayName();
        return participantData;
    } // copy
} // class ParticipantData
