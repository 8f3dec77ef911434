/*
 * Gives empty bodies for the callbacks of TelephonyConversationListener, so subclasses such as
 * CallAlertHandler override only the events they care about. The class stays abstract because
 * onVoiceCallStateChanged has no body here, so every subclass must implement it. The interface's
 * two default methods, for call recovery and parked-number changes, keep their default empty
 * bodies. Each empty method ignores its arguments, so an event a subclass does not override is
 * simply discarded.
 */
package app.telephony2;

import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection;

public abstract class TelephonyConversationAdapter implements TelephonyConversationListener {
    @Override
    public void onConversationCreated() {}

    @Override
    public void onConversationChanged() {}

    @Override
    public void onConversationEnded() {}

    @Override
    public void onCallIdChanged(String conversationId) {}

    @Override
    public void onAssociationChanged(TelephonyConversationAssociationType assoc, String convId) {}

    @Override
    public void onHoldChanged(boolean holdStatus, String conversationId) {}

    @Override
    public void onErrorChanged(String error, String conversationId) {}

    @Override
    public void onMuteChanged(boolean muteStatus, String conversationId) {}

    @Override
    public void onVideoDirectionChanged(TelephonyVideoDirection audioStatus, String conversationId) {}

    @Override
    public void onVideoStateChanged(boolean audioStatus, String conversationId) {}

    @Override
    public void onParticipantsChanged(TelephonyConversationParticipantVector participants,
                               TelephonyConversationParticipantVector oldParticipants, String conversationId) {}

    @Override
    public void onAutoAnswerChanged(boolean autoAnswerEnabled, String conversationId) {}

    @Override
    public void onCallPreservationChanged(CallPreservationEvent callPreservationEvent, String conversationId) {}

    @Override
    public void onDisplayNameChanged(String displayName) {}

    @Override
    public void onPhoneNumberChanged(String phoneNumber) {}

    @Override
    public void onEnabledChanged(boolean enabled, String conversationId) {}

    @Override
    public void onConferenceStarted() {}

    @Override
    public void onCallCleared() {}

    @Override
    public void onRecordingChanged(boolean recordingStatus, String phoneNumber) {}

    @Override
    public void onRingtoneVolumeChanged(int ringerNum, RingtoneVolume ringtone, String conversationId) {}
}
