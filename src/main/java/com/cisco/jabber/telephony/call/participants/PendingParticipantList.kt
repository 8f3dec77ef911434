/*
 * Ties each member to this list through observer bookkeeping. Add and addAll register the list
 * through addStateObserver before storing an entry, while remove, removeById and clear call
 * removeObservers before dropping it. Unlike the waiting and lobby lists, events are not matched
 * against stored numbers, so any observed participant that reaches one of the two handled states
 * is moved out. ArrayList mutators that are not overridden, such as set or removeAt, skip this
 * bookkeeping.
 */
package com.cisco.jabber.telephony.call.participants

import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceParticipantStatus
import com.cisco.jabber.utils.Logger
import app.contacts.ParticipantEventCallback

/**
 * This class maintains the list of pending attendees. An attendee leaves the list and is handed
 * to the listener once it is connected or waiting in the lobby.
 */

class PendingParticipantList(private val connectedListener: PendingParticipantListener) : ArrayList<ParticipantData>(), ParticipantEventCallback {

    private val TAG = "PendingParticipantList"

    private fun releaseParticipant(participant: ParticipantData?) {
        participant?.removeObservers()
    }

    private fun attachObserver(participant: ParticipantData?) {
        participant?.addStateObserver(this)
    }

    fun removeById(id: String) {
        // Stops at the first id match. Breaking is required because the index range was computed
        // before removeAt shortened the list.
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
        Logger.log(Logger.LoggerModule.TELEPHONY, TAG, "clear","clear all observers.")
        // Observers are released for every entry while the entries are still reachable, before the
        // backing storage is emptied.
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
            Logger.log(Logger.LoggerModule.TELEPHONY, TAG, "onStateChange", "$data status change to connected")
            // Removing before the callback means the participant's observers are already released
            // when the listener runs. An observer the listener attaches, for example by adding the
            // participant to another list, is therefore not dropped afterwards by this list.
            remove(data)
            connectedListener.onParticipantConnected(data)
        } else if (data.participant.status == ConferenceParticipantStatus.waitingInLobby) {
            Logger.log(Logger.LoggerModule.TELEPHONY, TAG, "onStateChange", "$data status change to waiting in lobby")
            remove(data)
            connectedListener.onParticipantWaitingInLobby(data)
        }
    }

    // Matches either the media number or the participant number.
    fun hasParticipantWithNumber(number: String): Boolean {
        return firstOrNull { it.mediaNumber == number || it.participantNumber == number } != null
    }

    interface PendingParticipantListener {
        fun onParticipantConnected(participant: ParticipantData)
        fun onParticipantWaitingInLobby(participant: ParticipantData)
    }
}
