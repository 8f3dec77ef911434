// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public class TelephonyConversationParticipantObserver {
    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnAutoDialChanged() {
    }

    public void OnInConsultConversationChanged() {
    }

    public void OnIsLocalParticipantChanged() {
    }

    public void OnParticipantIdChanged() {
    }

    public void OnCapabilitiesChanged() {
    }

    public void OnSipUriChanged() {
    }

    public void OnVoiceMediaStateChanged() {
    }

    public void OnVoiceMediaNumberChanged() {
    }

    public void OnCallbackNumberChanged() {
    }

    public void OnTranslatedNumberChanged() {
    }

    public void OnVoiceMediaPhoneTypeChanged() {
    }

    public void OnActiveSpeakerChanged() {
    }

    public void OnAudioMutedChanged() {
    }

    public void OnIsHostRoleChanged() {
    }

    public void OnPresentingChanged() {
    }

    public void OnStatusChanged() {
    }
}
