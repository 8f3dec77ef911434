/*
 * Callbacks for one telephony conversation, registered through a conversation delegate as
 * CallAlertHandler does. They cover the conversation's lifecycle, call state, hold, mute, video,
 * participants and other per-call settings, and most of them carry the id of the conversation they
 * refer to. Two have default empty bodies, so implementers need not handle call recovery or
 * changes to the parked directory number.
 */
package app.telephony2;

import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;

/**
 * Interface definition for handling telephony conversation notification callbacks.
 */
public interface TelephonyConversationListener {
    void onConversationCreated();
    void onConversationChanged();
    void onConversationEnded();
    void onCallIdChanged(String conversationId);
    /**
     * TelephonyConversationAdapter gives this method no body, so its subclasses must implement it.
     */
    void onVoiceCallStateChanged(VoiceCallState state, String conversationId);
    void onAssociationChanged(TelephonyConversationAssociationType assoc, String convId);
    void onHoldChanged(boolean holdStatus, String conversationId);
    void onErrorChanged(String error, String conversationId);
    void onMuteChanged(boolean muteStatus, String conversationId);
    void onVideoDirectionChanged(TelephonyVideoDirection audioStatus, String conversationId);
    void onVideoStateChanged(boolean audioStatus, String conversationId);
    /**
     * Receives both the current and the previous participant sets.
     */
    void onParticipantsChanged(TelephonyConversationParticipantVector participants,
                               TelephonyConversationParticipantVector oldParticipants, String conversationId);
    void onAutoAnswerChanged(boolean autoAnswerEnabled, String conversationId);
    void onCallPreservationChanged(CallPreservationEvent callPreservationEvent, String conversationId);
    void onDisplayNameChanged(String displayName);
    void onPhoneNumberChanged(String phoneNumber);
    void onEnabledChanged(boolean enabled, String conversationId);
    void onConferenceStarted();
    void onCallCleared();
    void onRecordingChanged(boolean recordingStatus, String phoneNumber);
    default void onCallRecovered() {};
    default void onParkedDirectoryNumberChanged(String parkedDirectoryNumber, String conversationId) {}
    void onRingtoneVolumeChanged(int ringerNum, RingtoneVolume ringtone, String conversationId);
}
