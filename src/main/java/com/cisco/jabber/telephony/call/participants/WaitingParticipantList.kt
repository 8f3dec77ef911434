/*
 * Observes each stored participant and forwards those that connect, once matched by number, to
 * WaitingParticipantListener. A connected event is accepted when its media number equals either
 * the media number or the participant number of some stored entry. Other statuses and unmatched
 * numbers are ignored, and the entry stays observed. Membership and observation change together
 * through add, addAll, remove, removeById and clear. removeById also hands back the removed
 * participant.
 */
package com.cisco.jabber.telephony.call.participants

import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceParticipantStatus
import com.cisco.jabber.utils.Logger
import app.contacts.ParticipantEventCallback

/**
 * This class tracks the list of waiting attendees. An attendee whose media number is in the list
 * leaves it and is handed to the listener once it is connected.
 */
class WaitingParticipantList(private val connectedListener: WaitingParticipantListener) : ArrayList<ParticipantData>(), ParticipantEventCallback {

    private val TAG = "WaitingParticipantList"

    private fun releaseParticipant(participant: ParticipantData?) {
        participant?.removeObservers()
    }

    private fun attachObserver(participant: ParticipantData?) {
        participant?.addStateObserver(this)
    }

    /**
     * Returns the first entry with the given id after releasing its observers and removing it.
     * Returns null when no entry matches, including on an empty list.
     */
    fun removeById(id: String): ParticipantData? {
        for (index in 0 until size) {
            val data = get(index)

            if (id == data.participantId) {
                data.removeObservers()
                removeAt(index)

                return data
            }
        }

        return null
    }

    override fun addAll(elements: Collection<ParticipantData>): Boolean {
        elements.forEach {
            attachObserver(it)
        }
        return super.addAll(elements)
    }

    override fun clear() {
        Logger.log(Logger.LoggerModule.TELEPHONY, TAG, "clear","clear all observers.")
        this.forEach {
            releaseParticipant(it)
        }
        super.clear()
    }

    override fun contains(participant: ParticipantData): Boolean {
        return super.contains(participant)
    }

    override fun indexOf(participant: ParticipantData): Int {
        return super.indexOf(participant)
    }

    override fun lastIndexOf(participant: ParticipantData): Int {
        return super.lastIndexOf(participant)
    }

    override fun remove(element: ParticipantData): Boolean {
        releaseParticipant(element)
        return super.remove(element)
    }

    override fun add(element: ParticipantData): Boolean {
        attachObserver(element)
        return super.add(element)
    }

    override val size: Int
        get() = super.size

    override fun onParticipantEvent(data: ParticipantData) {
        if (data.participant.status == ConferenceParticipantStatus.connected) {
            val number = data.mediaNumber
            // Example: a stored entry with participant number 5001 matches an event whose media
            // number is 5001, even if that entry's own media number differs.
            if (hasParticipantWithNumber(number)) {
                Logger.log(Logger.LoggerModule.TELEPHONY, TAG, "onStateChange", "$data status change to connected")
                // Removal uses equality with the event object, and the observers on data are
                // released before the listener is told.
                remove(data)
                connectedListener.onParticipantConnected(data)
            }
        }
    }

    // Matches either the media number or the participant number.
    fun hasParticipantWithNumber(number: String): Boolean {
        return firstOrNull { it.mediaNumber == number || it.participantNumber == number } != null
    }

    interface WaitingParticipantListener {
        fun onParticipantConnected(participant: ParticipantData)
    }
}
