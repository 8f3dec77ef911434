/*
 * Implements the telephony conversation observer's callbacks by writing one debug line per call to
 * the telephony log, each under a fixed tag. A subclass then overrides only the events it acts on
 * and still gets a trace of the rest. No handler reads a value from the conversation or keeps
 * state between calls. ConversationStateObserver extends this class without overriding anything,
 * so it logs exactly the same lines.
 */
package telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationObserver;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.utils.Logger;

/**
 * Handlers are public and not final. An override that does not call super replaces that event's
 * log line with whatever the subclass does.
 */
public class TelephonyConversationLogger extends TelephonyConversationObserver {

    @Override
    public void OnAcceptanceStateChanged() {
        // The tag is a literal string, not derived from the method, so a rename of the handler
        // leaves the logged text unchanged.
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnAcceptanceStateChanged", null);
    }

    @Override
    public void OnAssociationConversationIdChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnAssociationConversationIdChanged", null);
    }

    @Override
    public void OnAssociationTypeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnAssociationTypeChanged", null);
    }

    /**
     * The audio, video and presentation statistics handlers log only that statistics changed. The
     * values themselves are not fetched here.
     */
    @Override
    public void OnAudioMediaStatisticsChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnAudioMediaStatisticsChanged", null);
    }

    @Override
    public void OnCallPreservationEventChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallPreservationEventChanged", null);
    }

    @Override
    public void OnCallRecordedChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onConferenceRecordedChanged", null);
    }

    @Override
    public void OnCallStateChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallStateChanged", null);
    }

    @Override
    public void OnCallTypeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallTypeChanged", null);
    }

    /**
     * Empty, so capability changes leave no trace line, unlike the handlers around it.
     */
    @Override
    public void OnCapabilitiesChanged() {

    }

    @Override
    public void OnConferenceLockedChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onConferenceLockedChanged", null);
    }

    @Override
    public void OnConversationIdChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnConversationIdChanged", null);
    }

    @Override
    public void OnCreatedTimeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCreatedTimeChanged", null);
    }

    @Override
    public void OnCurrentLayoutChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onCurrentLayoutChanged", null);
    }

    @Override
    public void OnCurrentNotifyChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCurrentNotifyChanged", null);
    }

    @Override
    public void OnEndTimeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnEndTimeChanged", null);
    }

    @Override
    public void OnFinalDurationChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnFinalDurationChanged", null);
    }

    @Override
    public void OnGuidChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnGuidChanged", null);
    }

    @Override
    public void OnInfoChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnInfoChanged", null);
    }

    @Override
    public void OnIntegratedSessionIdChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIntegratedSessionIdChanged", null);
    }

    /**
     * The handler gets no argument, so the line looks the same whether audio was muted or unmuted.
     * The same holds for the video mute handler below.
     */
    @Override
    public void OnIsAudioMuteChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsAudioMuteChanged", null);
    }

    @Override
    public void OnIsCellularChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsCellularChanged", null);
    }

    @Override
    public void OnIsConferenceChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsConferenceChanged", null);
    }

    @Override
    public void OnIsLocalSharingChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsLocalSharingChanged", null);
    }

    @Override
    public void OnIsLocalVideoActiveChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsLocalVideoActiveChanged", null);
    }

    @Override
    public void OnIsRemoteSharingChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsRemoteSharingChanged", null);
    }

    @Override
    public void OnIsRemoteVideoActiveChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsRemoteVideoActiveChanged", null);
    }

    @Override
    public void OnIsSecureChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsSecureChanged", null);
    }

    @Override
    public void OnIsShareAssignedChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsShareAssignedChanged", null);
    }

    @Override
    public void OnIsShareGrantedChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsShareGrantedChanged", null);
    }

    @Override
    public void OnIsVideoMuteChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsVideoMuteChanged", null);
    }

    @Override
    public void OnJoinCMRInProgressIndicatorChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnJoinCMRInProgressIndicatorChanged", null);
    }

    /**
     * Local-participant changes are logged. Remote participant changes are not, because
     * OnRemoteParticipantsChanged below has an empty body.
     */
    @Override
    public void OnLocalParticipantChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnLocalParticipantChanged", null);
    }

    @Override
    public void OnLocalVideoMediaChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnLocalVideoMediaChanged", null);
    }

    @Override
    public void OnLocalVideoWindowHandleChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnLocalVideoWindowHandleChanged", null);
    }

    @Override
    public void OnMeetingPinRequireInfoChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnMeetingPinRequireInfoChanged", null);
    }

    /**
     * The line is the same whether the call went on hold or came off it, since nothing about the
     * new state is passed in.
     */
    @Override
    public void OnOnHoldChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnOnHoldChanged", null);
    }

    @Override
    public void OnParkedDirectoryNumberChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnParkedDirectoryNumberChanged", null);
    }

    @Override
    public void OnPresentationMediaStatisticsChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnPresentationMediaStatisticsChanged", null);
    }

    /**
     * Receives the added and removed participants as two vectors. Neither vector is read and
     * nothing is logged, so participant membership changes leave no trace from this observer.
     */
    @Override
    public void OnRemoteParticipantsChanged(TelephonyConversationParticipantVector addedParticipants, TelephonyConversationParticipantVector removedParticipants) {

    }

    @Override
    public void OnRemoteVideoMediaChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRemoteVideoMediaChanged", null);
    }

    @Override
    public void OnRemoteVideoWindowHandleChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRemoteVideoWindowHandleChanged", null);
    }

    @Override
    public void OnSetPinResultChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnSetPinResultChanged", null);
    }

    @Override
    public void OnSharingStateChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnSharingStateChanged", null);
    }

    /**
     * Like the created, end and final duration handlers, this one logs that the time changed but
     * not the time itself.
     */
    @Override
    public void OnStartTimeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnStartTimeChanged", null);
    }

    /**
     * OnStateChanged and OnCallStateChanged are separate callbacks from the base class, and each
     * logs under its own tag.
     */
    @Override
    public void OnStateChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnStateChanged", null);
    }

    @Override
    public void OnUDTEventChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnUDTEventChanged", null);
    }

    @Override
    public void OnUseVideoChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnUseVideoChanged", null);
    }

    @Override
    public void OnVideoDirectionChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnVideoDirectionChanged", null);
    }

    @Override
    public void OnVideoMediaStatisticsChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnVideoMediaStatisticsChanged", null);
    }
}
