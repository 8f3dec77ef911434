// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

public class MeetingCallback {
    public void onMeetingStarted(String cmrTitle, String meetingJoinURL, String callMeetingTitle,
                                 String callMeetingServiceHost, boolean isCmr) {
    }

    public void onGetMeetingDetail(MeetingInfo meetingInfo) {
    }

    public void onMeetingListed(MeetingTime meetingTime, MeetingInfoVector meetingInfoVector,
                                MeetingErrorCode meetingErrorCode) {
    }

    public void onMeetingInvitationReceived(String uniKey, String organizer) {
    }

    public void onMeetingOvernight() {
    }

    public void onMeetingEnabled(boolean enabled) {
    }

    public void onCalendarEnabled(boolean enabled) {
    }

    public void onMeetingReminderHappened(MeetingReminderInfo meetingReminderInfo) {
    }

    public void onMeetingReminderUpdated(MeetingReminderInfo meetingReminderInfo) {
    }

    public void onMeetingReminderEnded(String meetingId) {
    }

    public void onMeetingInvitationCanceled(String meetingId) {
    }

    public void onConvergedMeetingStarted(String joinUrl) {
    }

    public void onJoinCMRMeeting(String meetingID, String meetingNumber, String site, String password,
                                 String service, String callbackNumber) {
    }

    public void onLaunchCMRMeeting(String meetingID, String meetingNumber, boolean fromEmail, String site,
                                   String key, String service) {
    }

    public void onNetworkConnect() {
    }

    public void onNetworkDisconnect() {
    }

    public void onMeetingDeclined(String meetingKey, String originatorEmail) {
    }

    public void onGetJoinURL(String meetingId, String joinUrl) {
    }

    public void onShowMeetingWaitDialog() {
    }

    public void onHideMeetingWaitDialog() {
    }

    public void onShowMeetingErrorDialog(int error) {
    }

    public void onMeetingEnded(String meetingId, String joinUrl) {
    }

    public void onMeetingError(String meetingId, int error) {
    }
}
