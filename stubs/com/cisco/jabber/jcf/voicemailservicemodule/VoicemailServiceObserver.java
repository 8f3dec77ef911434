// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

public class VoicemailServiceObserver {
    public void OnCapabilityChanged() {
    }

    public void OnDeletedVoicemailCountChanged() {
    }

    public void OnOutgoingChanged(VoicemailComposeVector added, VoicemailComposeVector removed) {
    }

    public void OnRegisterResultChanged() {
    }

    public void OnTotalVoicemailCountChanged() {
    }

    public void OnUnreadVoicemailCountChanged() {
    }

    public void OnVoicemailsChanged(VoicemailVector added, VoicemailVector removed) {
    }
}
