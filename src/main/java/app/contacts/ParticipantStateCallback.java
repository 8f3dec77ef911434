/*
 * Callback for participant list and state changes: addition, removal, mute, hold and unhold, each
 * receiving the affected participant's data.
 */
package app.contacts;

import com.cisco.jabber.telephony.call.participants.ParticipantData;

public interface ParticipantStateCallback {

    void onParticipantAdded(ParticipantData participant);

    void onParticipantRemoved(ParticipantData participant);

    void onParticipantMuted(ParticipantData participant);

    void onParticipantHeld(ParticipantData participant);

    void onParticipantUnheld(ParticipantData participant);
}
