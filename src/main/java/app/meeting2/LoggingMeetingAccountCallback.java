/*
 * Implements six meeting-account callbacks purely as debug logging under the MEETING module. Each
 * writes its own method name with a null message and ignores its arguments, so no account, site or
 * ticket state is kept or changed.
 */
package app.meeting2;

import com.cisco.jabber.jcf.meetingservicemodule.MeetingAccountCallback;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingAccountInfo;
import com.cisco.jabber.utils.Logger;

public class LoggingMeetingAccountCallback extends MeetingAccountCallback {
    @Override
    public void onMeetingSiteActived(String meetingSite, boolean active) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingSiteActived", null);
    }

    @Override
    public void onMeetingSiteChanged() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingSiteChanged", null);
    }

    @Override
    public void onMeetingSiteRemoved(String site) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingSiteRemoved", null);
    }

    /**
     * The SSO check result code and cookie flag are discarded.
     */
    @Override
    public void onSSOSiteChecked(String siteUrl, String oauthService, int result, boolean hasBrowserCookies) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onSSOSiteChecked", null);
    }

    @Override
    public void onSetMeetingAccount(boolean success, MeetingAccountInfo meetingAccountInfo) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "onSetMeetingAccount", null);
    }

    /**
     * A ticket refresh request is only logged; nothing is refreshed, whatever forceTicketRefresh
     * says.
     */
    @Override
    public void requireRefreshSessionTicket(String siteUrl, boolean forceTicketRefresh) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "requireRefreshSessionTicket", null);
    }
}
