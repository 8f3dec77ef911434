/*
 * Implements twenty-two meeting callbacks purely as debug logging under the MEETING module. Each
 * override writes only its own method name with a null message and ignores every argument. Meeting
 * lists, reminders, join links, network state and dialog requests are therefore neither stored nor
 * acted on. It can serve wherever a MeetingCallback is required but no reaction is wanted.
 */
package app.meeting2;

import com.cisco.jabber.jcf.meetingservicemodule.MeetingCallback;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingErrorCode;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingInfo;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingInfoVector;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingReminderInfo;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingTime;
import com.cisco.jabber.utils.Logger;

public class LoggingMeetingCallback extends MeetingCallback {
    /**
     * The join URL and isCmr flag are neither logged nor passed on; only the callback name reaches
     * the log.
     */
    @Override
    public void onMeetingStarted(String cmrTitle, String meetingJoinURL, String callMeetingTitle, String callMeetingServiceHost, boolean isCmr) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingStarted", null);
    }

    @Override
    public void onGetMeetingDetail(MeetingInfo meetingInfo) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onGetMeetingDetail", null);
    }

    /**
     * Logs the same line whether or not meetingErrorCode reports a failure, and the listed
     * meetings are dropped.
     */
    @Override
    public void onMeetingListed(MeetingTime meetingTime, MeetingInfoVector meetingInfoVector, MeetingErrorCode meetingErrorCode) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingListed", null);
    }

    @Override
    public void onMeetingInvitationReceived(String uniKey, String organizer) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingInvitationReceived", null);
    }

    @Override
    public void onMeetingOvernight() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingOvernight", null);
    }

    @Override
    public void onMeetingEnabled(boolean enabled) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingEnabled", null);
    }

    @Override
    public void onCalendarEnabled(boolean enabled) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onCalendarEnabled", null);
    }

    /**
     * Reminders are neither shown nor tracked; the updated and ended reminder callbacks likewise
     * only log.
     */
    @Override
    public void onMeetingReminderHappened(MeetingReminderInfo meetingReminderInfo) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingReminderHappened", null);
    }

    @Override
    public void onMeetingReminderUpdated(MeetingReminderInfo meetingReminderInfo) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingReminderUpdated", null);
    }

    @Override
    public void onMeetingReminderEnded(String meetingId) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingReminderEnded", null);
    }

    @Override
    public void onMeetingInvitationCanceled(String meetingId) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingInvitationCanceled", null);
    }

    @Override
    public void onConvergedMeetingStarted(String joinNumber) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onConvergedMeetingStarted", null);
    }

    /**
     * Since only the method name is logged, the password and callback number arguments do not
     * appear in the log.
     */
    @Override
    public void onJoinCMRMeeting(String meetingID, String meetingNumber, String site, String password, String service, String callbackNumber) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onJoinCMRMeeting", null);
    }

    @Override
    public void onLaunchCMRMeeting(String meetingID, String meetingNumber, boolean fromEmail, String site, String key, String service) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onLaunchCMRMeeting", null);
    }

    /**
     * Connect and disconnect leave no connection state behind; each produces a single debug line.
     */
    @Override
    public void onNetworkConnect() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onNetworkConnect", null);
    }

    @Override
    public void onNetworkDisconnect() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onNetworkDisconnect", null);
    }

    @Override
    public void onMeetingDeclined(String meetingKey, String originatorEmaail) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingDeclined", null);
    }

    @Override
    public void onGetJoinURL(String meetingId, String joinUrl) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onGetJoinURL", null);
    }

    /**
     * Wait and error dialog requests show no UI here; hiding the wait dialog is likewise only a
     * log line.
     */
    @Override
    public void onShowMeetingWaitDialog() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onShowMeetingWaitDialog", null);
    }

    @Override
    public void onHideMeetingWaitDialog() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onHideMeetingWaitDialog", null);
    }

    /**
     * The error code i is not included in the log output.
     */
    @Override
    public void onShowMeetingErrorDialog(int i) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onShowMeetingErrorDialog", null);
    }

    /**
     * The meeting id and join URL of an ended meeting are ignored.
     */
    @Override
    public void onMeetingEnded(String meetingId, String joinUrl) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingEnded", null);
    }
}
