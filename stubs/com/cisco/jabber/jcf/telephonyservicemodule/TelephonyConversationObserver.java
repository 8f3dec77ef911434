// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public class TelephonyConversationObserver {
    public void OnAcceptanceStateChanged() {
    }

    public void OnAssociationConversationIdChanged() {
    }

    public void OnAssociationTypeChanged() {
    }

    public void OnAudioMediaStatisticsChanged() {
    }

    public void OnCallPreservationEventChanged() {
    }

    public void OnCallRecordedChanged() {
    }

    public void OnCallStateChanged() {
    }

    public void OnCallTypeChanged() {
    }

    public void OnCapabilitiesChanged() {
    }

    public void OnConferenceLockedChanged() {
    }

    public void OnConversationIdChanged() {
    }

    public void OnCreatedTimeChanged() {
    }

    public void OnCurrentLayoutChanged() {
    }

    public void OnCurrentNotifyChanged() {
    }

    public void OnEndTimeChanged() {
    }

    public void OnFinalDurationChanged() {
    }

    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnIntegratedSessionIdChanged() {
    }

    public void OnIsAudioMuteChanged() {
    }

    public void OnIsCellularChanged() {
    }

    public void OnIsConferenceChanged() {
    }

    public void OnIsLocalSharingChanged() {
    }

    public void OnIsLocalVideoActiveChanged() {
    }

    public void OnIsRemoteSharingChanged() {
    }

    public void OnIsRemoteVideoActiveChanged() {
    }

    public void OnIsSecureChanged() {
    }

    public void OnIsShareAssignedChanged() {
    }

    public void OnIsShareGrantedChanged() {
    }

    public void OnIsVideoMuteChanged() {
    }

    public void OnJoinCMRInProgressIndicatorChanged() {
    }

    public void OnLocalParticipantChanged() {
    }

    public void OnLocalVideoMediaChanged() {
    }

    public void OnLocalVideoWindowHandleChanged() {
    }

    public void OnMeetingPinRequireInfoChanged() {
    }

    public void OnOnHoldChanged() {
    }

    public void OnParkedDirectoryNumberChanged() {
    }

    public void OnPresentationMediaStatisticsChanged() {
    }

    public void OnRemoteParticipantsChanged(TelephonyConversationParticipantVector addedParticipants, TelephonyConversationParticipantVector removedParticipants) {
    }

    public void OnRemoteVideoMediaChanged() {
    }

    public void OnRemoteVideoWindowHandleChanged() {
    }

    public void OnSetPinResultChanged() {
    }

    public void OnSharingStateChanged() {
    }

    public void OnStartTimeChanged() {
    }

    public void OnStateChanged() {
    }

    public void OnUDTEventChanged() {
    }

    public void OnUseVideoChanged() {
    }

    public void OnVideoDirectionChanged() {
    }

    public void OnVideoMediaStatisticsChanged() {
    }
}
