// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it listens to. */
public class InstantMessageConversationCapabilitiesObserver {
    public void OnAddParticipantsChanged() {
    }

    public void OnBanParticipantsChanged() {
    }

    public void OnFileTransferChanged() {
    }

    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnKickParticipantsChanged() {
    }

    public void OnLoadNewerMessagesChanged() {
    }

    public void OnLoadOlderMessagesChanged() {
    }

    public void OnMuteParticipantsChanged() {
    }

    public void OnParticipantMediaSessionChanged() {
    }

    public void OnScreenCaptureChanged() {
    }
}
