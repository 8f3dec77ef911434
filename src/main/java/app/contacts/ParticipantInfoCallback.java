/*
 * Callback that receives changed information for a call participant.
 */
package app.contacts;

import com.cisco.jabber.telephony.call.participants.ParticipantData;

public interface ParticipantInfoCallback {

    void onParticipantInfoChanged(ParticipantData participant);
}
