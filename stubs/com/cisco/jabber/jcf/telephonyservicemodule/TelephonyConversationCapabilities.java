// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * What can be done with a conversation in its present call state.
 */
public class TelephonyConversationCapabilities {
    private final TelephonyConversation conversation;

    TelephonyConversationCapabilities(TelephonyConversation conversation) {
        this.conversation = conversation;
    }

    private VoiceCallState state() {
        return conversation.getCallState();
    }

    private boolean connected() {
        return state() == VoiceCallState.Connected;
    }

    public boolean getAnswer() {
        return state() == VoiceCallState.RingIn;
    }

    public boolean getEnd() {
        return state() != VoiceCallState.OnHook && state() != VoiceCallState.RemInUse
                && state() != VoiceCallState.Parked;
    }

    public boolean getHold() {
        return connected();
    }

    public boolean getResume() {
        return state() == VoiceCallState.Hold;
    }

    public boolean getMuteAudio() {
        return connected() && !conversation.getIsAudioMuted();
    }

    public boolean getUnmuteAudio() {
        return connected() && conversation.getIsAudioMuted();
    }

    public boolean getTransfer() {
        return connected() || state() == VoiceCallState.Hold;
    }

    public boolean getMerge() {
        return (connected() || state() == VoiceCallState.Hold) && conversation.hasMergeCandidate();
    }

    public boolean getPark() {
        return connected() || state() == VoiceCallState.Hold;
    }

    public boolean getSendDtmf() {
        return connected();
    }
}
