// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

public class TelephonyDeviceObserver {
    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnDeviceTypeChanged() {
    }

    public void OnDeviceNameChanged() {
    }

    public void OnDeviceDescriptionChanged() {
    }

    public void OnConnectionTypeChanged() {
    }

    public void OnConnectionStatusChanged() {
    }

    public void OnConnectionAddressChanged() {
    }

    public void OnConnectionPortChanged() {
    }

    public void OnConnectionStateChanged() {
    }

    public void OnConnectionFailureReasonChanged() {
    }

    public void OnLineCountChanged() {
    }

    public void OnLinesChanged(TelephonyLineVector newLines, TelephonyLineVector oldLines) {
    }

    public void OnDndStateChanged() {
    }

    public void OnDndReasonChanged() {
    }

    public void OnReservedFieldChanged() {
    }

    public void OnRingtoneTypeChanged() {
    }

    public void OnEmergencyNumbersChanged(StringVector addedNumbers, StringVector removedNumbers) {
    }

    public void OnControlModeChanged() {
    }

    public void OnRingtoneVolumeChanged() {
    }

    public void OnIsDeviceSelectedChanged() {
    }

    public void OnIsRemoteDestinationActiveChanged() {
    }

    public void OnRemoteDestinationNumberChanged() {
    }

    public void OnHuntGroupStateChanged() {
    }

    public void OnIsDVOConfiguredChanged() {
    }

    public void OnIsVideoEnabledChanged() {
    }

    public void OnMobileIdentityChanged() {
    }
}
