/*
 * Keeps a list of lobby participants and subscribes to the state changes of each one added. When a
 * participant reports connected and its media number matches a stored entry, it is removed and
 * passed to the info callback. Observers are attached in add and addAll and released in remove,
 * removeById and clear. Other ArrayList mutators, such as set or removeAt, leave observer
 * registration untouched.
 */
package com.cisco.jabber.telephony.call.participants

import app.contacts.ParticipantEventCallback
import app.contacts.ParticipantInfoCallback
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceParticipantStatus

class CMSLobbyList(private val stateListener: ParticipantInfoCallback) : ArrayList<ParticipantData>(), ParticipantEventCallback {

    private fun releaseParticipant(participant: ParticipantData?) {
        participant?.removeObservers()
    }

    private fun attachObserver(participant: ParticipantData?) {
        participant?.addStateObserver(this)
    }

    fun removeById(id: String) {
        // The index range is fixed when the loop starts, so the loop must break once removeAt
        // shifts the later items. Only the first entry with that id is removed, and an unknown id
        // changes nothing.
        for (index in 0 until size) {
            val data = get(index)
            if (id == data.participantId) {
                data.removeObservers()
                removeAt(index)
                break
            }
        }
    }

    override fun addAll(elements: Collection<ParticipantData>): Boolean {
        elements.forEach {
            attachObserver(it)
        }
        return super.addAll(elements)
    }

    override fun clear() {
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
        // Observers are released on the argument even when it is not in the list and super.remove
        // returns false.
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
        // Any other status is ignored, and the entry stays listed and observed.
        if (data.participant.status == ConferenceParticipantStatus.connected) {
            val number = data.mediaNumber
            if (hasParticipantWithNumber(number)) {
                remove(data)
                stateListener.onParticipantInfoChanged(data)
            }
        }
    }

    // Matches either the media number or the participant number.
    fun hasParticipantWithNumber(number: String): Boolean {
        return firstOrNull { it.mediaNumber == number || it.participantNumber == number } != null
    }

}
