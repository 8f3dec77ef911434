/*
 * A queued action that asks for the location permission when executed. It also tracks the
 * explanation dialog's progress, which callers set through setExplanationDlgStatus.
 */
package com.cisco.jabber.app.taskqueue;

import app.lifecycle.NotificationAction;

import com.cisco.jabber.utils.LocationPermissionHelper;

/**
 * One request for the E911 location permission, and how far its explanation dialog has got.
 */
public class RequestLocationPermissionTask implements NotificationAction {

    public enum ExplanationDlgStatus {
        NONE,
        SHOWING,
        SHOWN
    }

    /**
     * Starts at NONE; the two query methods let callers avoid showing the explanation again while
     * it is SHOWING or after it is SHOWN.
     */
    private ExplanationDlgStatus explanationDlgStatus = ExplanationDlgStatus.NONE;

    public void setExplanationDlgStatus(ExplanationDlgStatus status) {
        this.explanationDlgStatus = status;
    }

    public boolean isExplanationDlgShowing() {
        return explanationDlgStatus == ExplanationDlgStatus.SHOWING;
    }

    public boolean isExplanationDlgShown() {
        return explanationDlgStatus == ExplanationDlgStatus.SHOWN;
    }

    @Override
    public void execute() {
        LocationPermissionHelper.requestLocationPermission();
    }

    @Override
    public String getActionKey() {
        // Every instance of this task returns the same key.
        return "request_location_permission";
    }
}
