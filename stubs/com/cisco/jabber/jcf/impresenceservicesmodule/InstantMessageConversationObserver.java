// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it listens to. */
public class InstantMessageConversationObserver {
    public void OnAllFileMessagesChanged(AdvancedFileMessageVector added, AdvancedFileMessageVector addedOffline,
                                         AdvancedFileMessageVector removed) {
    }

    public void OnAllParticipantsChanged(InstantMessageParticipantVector added, InstantMessageParticipantVector removed) {
    }

    public void OnCapabilitiesChanged() {
    }

    public void OnConversationIdChanged() {
    }

    public void OnConversationMessagesChanged(ConversationMessageVector added, ConversationMessageVector removed,
                                              ConversationMessageVector updated) {
    }

    public void OnConversationTypeChanged() {
    }

    public void OnCumulativeRemoteParticipantJoinedCountChanged() {
    }

    public void OnEncryptionTypeChanged() {
    }

    public void OnGuidChanged() {
    }

    public void OnHasExternalParticipantChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnInvitedParticipantsChanged(InstantMessageParticipantVector added, InstantMessageParticipantVector removed) {
    }

    public void OnIsAnnouncementModeChanged() {
    }

    public void OnIsFavoriteChanged() {
    }

    public void OnIsModeratedChanged() {
    }

    public void OnIsVisibleChanged() {
    }

    public void OnIsWebExAudioConferenceChanged() {
    }

    public void OnIsXMPPFederationChanged() {
    }

    public void OnLocalIsTypingChanged() {
    }

    public void OnLocalParticipantChanged() {
    }

    public void OnLocalTimeStampChanged() {
    }

    public void OnMutedChanged() {
    }

    public void OnNonImParticipantsChanged(InstantMessageParticipantVector added, InstantMessageParticipantVector removed) {
    }

    public void OnNotificationOptionChanged() {
    }

    public void OnNumberOfUnreadMessagesChanged() {
    }

    public void OnReadChanged() {
    }

    public void OnReadersChanged(InstantMessageParticipantVector newReaders, InstantMessageParticipantVector removedReaders,
                                 InstantMessageParticipantVector updatedReaders) {
    }

    public void OnRemoteIsTypingChanged() {
    }

    public void OnRemoteParticipantsChanged(InstantMessageParticipantVector added, InstantMessageParticipantVector removed) {
    }

    public void OnScrollToMessageChanged() {
    }

    public void OnSubjectChanged() {
    }

    public void OnTitleChanged() {
    }

    public void OnTypingParticipantChanged() {
    }

    public void OnUriChanged() {
    }

    public void OnUtcTimeStampChanged() {
    }
}
