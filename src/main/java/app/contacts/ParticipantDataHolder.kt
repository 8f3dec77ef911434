/*
 * Wraps a ParticipantData value so it can be held as one object.
 */
package app.contacts

import com.cisco.jabber.telephony.call.participants.ParticipantData

class ParticipantDataHolder (val participantData: ParticipantData)
