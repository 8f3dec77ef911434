// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public class TelephonyServiceCapabilitiesObserver {
    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnSelectDeskphoneDeviceChanged() {
    }

    public void OnSelectSoftphoneDeviceChanged() {
    }

    public void OnUriDiallingConfiguredChanged() {
    }

    public void OnCanSetDscpEnabledChanged() {
    }

    public void OnStartConversationByUriChanged() {
    }

    public void OnApplyDirectoryLookupRulesChanged() {
    }

    public void OnCanReconnectChanged() {
    }

    public void OnCallVoicemailChanged() {
    }

    public void OnStartAudioConversationChanged() {
    }

    public void OnStartVideoConversationChanged() {
    }

    public void OnStartP2PConversationChanged() {
    }
}
