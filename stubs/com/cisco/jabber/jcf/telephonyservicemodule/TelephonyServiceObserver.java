// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

public class TelephonyServiceObserver {
    public void OnAllConversationsChanged(TelephonyConversationVector addedConversations, TelephonyConversationVector removedConversations) {
    }

    public void OnAuthenticationStatusChanged() {
    }

    public void OnBulkUpdateInProgressChanged() {
    }

    public void OnCallPickupAudioNotificationChanged() {
    }

    public void OnCallPickupNotificationChanged() {
    }

    public void OnCapabilitiesChanged() {
    }

    public void OnConnectionFailureReasonChanged() {
    }

    public void OnConnectionStatusChanged() {
    }

    public void OnConversationRequestFailureReasonChanged() {
    }

    public void OnCurrentActiveConversationChanged() {
    }

    public void OnDVOCallbackNumberChanged() {
    }

    public void OnDVORegistrationModeChanged() {
    }

    public void OnDeviceCPUScoreChanged() {
    }

    public void OnDscpEnabledChanged() {
    }

    public void OnE911PromptAcknowledgementRequiredChanged() {
    }

    public void OnEnableCallPickupChanged() {
    }

    public void OnEnableDesktopShareChanged() {
    }

    public void OnEnableGroupCallPickupChanged() {
    }

    public void OnEnableHuntGroupChanged() {
    }

    public void OnEnableOtherGroupPickupChanged() {
    }

    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnIsCallOffHookOrConnectedChanged() {
    }

    public void OnLocalConversationsChanged(TelephonyConversationVector addedConversations, TelephonyConversationVector removedConversations) {
    }

    public void OnLowBandWidthCauseVideoStopChanged() {
    }

    public void OnMostRecentCallPickupErrorChanged() {
    }

    public void OnPhoneModeChanged() {
    }

    public void OnRecentGroupCallPickupNumbersChanged(StringVector addedNumbers, StringVector removedNumbers) {
    }

    public void OnRemoteDestinationChanged() {
    }

    public void OnRemoteDestinationStatusChanged() {
    }

    public void OnRemoteDestinationsChanged(TelephonyRemoteDestinationVector remoteDestinations, TelephonyRemoteDestinationVector oldRemoteDestinations) {
    }

    public void OnSelectedDeviceChanged() {
    }

    public void OnSelfViewVideoDimensionsChanged() {
    }

    public void OnTelephonyDevicesChanged(TelephonyDeviceVector addedDevices, TelephonyDeviceVector removedDevices) {
    }
}
