// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

public class MeetingAccountCallback {
    public void onMeetingSiteActived(String meetingSite, boolean active) {
    }

    public void onMeetingSiteChanged() {
    }

    public void onMeetingSiteRemoved(String site) {
    }

    public void onSSOSiteChecked(String siteUrl, String siteName, int ssoFlag, boolean isAutoDiscovery) {
    }

    public void onSetMeetingAccount(boolean first, MeetingAccountInfo meetingAccountInfo) {
    }

    public void requireRefreshSessionTicket(String siteUrl, boolean forceTicketRefresh) {
    }
}
