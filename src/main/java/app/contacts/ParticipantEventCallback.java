/*
 * Callback that receives a participant event with its participant data.
 */
package app.contacts;

import com.cisco.jabber.telephony.call.participants.ParticipantData;

public interface ParticipantEventCallback {

    void onParticipantEvent(ParticipantData participant);
}
