/*
 * Relays participant change notifications from the telephony conversation to app callbacks. The
 * two-listener constructors each set exactly one listener. The third constructor can set both or
 * neither. Each notification checks for a null listener before calling it. OnStatusChanged is the
 * only one that reaches both listeners.
 */
package app.contacts

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantObserver
import com.cisco.jabber.telephony.call.participants.ParticipantData

class ParticipantObserver : TelephonyConversationParticipantObserver {
    private val participant: ParticipantData
    /**
     * A null listener here means its notifications are dropped.
     */
    private val statusListener: ParticipantStateCallback?
    private val stateListener: ParticipantEventCallback?


    constructor(participant: ParticipantData, onParticipantStatusChangeListener: ParticipantStateCallback) : this(participant, onParticipantStatusChangeListener, null)

    constructor(participant: ParticipantData, onParticipantStateChangeListener: ParticipantEventCallback) : this(participant, null, onParticipantStateChangeListener)

    /**
     * The other two constructors delegate here and leave the listener they were not given as null.
     */
    constructor(participant: ParticipantData, onParticipantStatusChangeListener: ParticipantStateCallback?, onParticipantStateChangeListener: ParticipantEventCallback?) {
        this.participant = participant
        statusListener = onParticipantStatusChangeListener
        stateListener = onParticipantStateChangeListener
    }

    /**
     * Each of these four callbacks calls one fixed status-listener method and does nothing when
     * that listener is absent.
     */
    override fun OnActiveSpeakerChanged() {
        if (statusListener != null) {
            statusListener.onParticipantHeld(participant)
        }
    }

    override fun OnAudioMutedChanged() {
        if (statusListener != null) {
            statusListener.onParticipantUnheld(participant)
        }
    }

    override fun OnIsHostRoleChanged() {
        if (statusListener != null) {
            statusListener.onParticipantRemoved(participant)
        }
    }

    override fun OnPresentingChanged() {
        if (statusListener != null) {
            statusListener.onParticipantMuted(participant)
        }
    }

    /**
     * The status listener is called before the event listener when both are set.
     */
    override fun OnStatusChanged() {
        if (statusListener != null) {
            statusListener.onParticipantAdded(participant)
        }
        if (stateListener != null) {
            stateListener.onParticipantEvent(participant)
        }
    }

    /**
     * Prints both listeners, which may be null.
     */
    override fun toString(): String {
        return "participant: " + participant +
                ", onParticipantStateChangeListener: " + stateListener +
                ", onParticipantStatusChangeListener: " + statusListener
    }
}
