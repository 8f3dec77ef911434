// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Observer of the presence service; the app overrides the events it wants.
 */
public class PresenceServiceObserver {
    public void OnAutoAwayTimerChanged() {
    }

    public void OnAuthenticationStatusChanged() {
    }

    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnCapabilitiesChanged() {
    }

    public void OnPrivacyListChanged() {
    }

    public void OnDesktopShareTokenChanged() {
    }

    public void OnBulkUpdateInProgressChanged() {
    }

    public void OnCalendarIntegrationChanged() {
    }

    public void OnCurrentPresenceOptionChanged() {
    }

    public void OnCurrentLocationOptionChanged() {
    }

    public void OnPresenceOptionsChanged(PresenceOptionVector added, PresenceOptionVector removed) {
    }

    public void OnLocationOptionsChanged(LocationOptionVector added, LocationOptionVector removed) {
    }

    public void OnCurrentLocationModeChanged() {
    }

    public void OnEnableAutoAwayTimerChanged() {
    }

    public void OnEnableAwayWhenPCLockedChanged() {
    }

    public void OnEnableInAMeetingStatusChanged() {
    }
}
