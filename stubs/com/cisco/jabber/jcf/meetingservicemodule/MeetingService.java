// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Signs in to a meeting site, hands out the meetings of the calendar and their join addresses, and keeps
 * which personal-room meetings run. Sites, meetings and replies of the meeting server come in through
 * TelephonyServerSide.
 */
public class MeetingService {
    private final List<MeetingServiceObserver> observers = new ArrayList<>();
    private final List<MeetingAccountCallback> accountCallbacks = new ArrayList<>();
    private final List<MeetingCallback> meetingCallbacks = new ArrayList<>();
    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, MeetingInfo> meetings = new LinkedHashMap<>();
    private final Set<String> runningCmrMeetings = new HashSet<>();
    private int signInError;
    private int siteLastError;
    private boolean cmrEnabled;
    private String activeSiteUrl = "";
    private String activeUserName = "";
    private byte[] activeSecret = new byte[0];
    private boolean activeWithToken;
    private boolean pendingInstantMeeting;
    private String instantMeetingServer = "";
    private final List<String> instantMeetingUsers = new ArrayList<>();
    private long ticketSequenceId;
    private long sessionTicket;

    private static final class Site {
        final String siteName;
        final boolean sso;
        final String userName;
        final String password;

        Site(String siteName, boolean sso, String userName, String password) {
            this.siteName = siteName;
            this.sso = sso;
            this.userName = userName;
            this.password = password;
        }
    }

    public MeetingService() {
    }

    public void addObserver(MeetingServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void registerMeetingAccountCallback(MeetingAccountCallback callback) {
        if (callback != null && !accountCallbacks.contains(callback)) {
            accountCallbacks.add(callback);
        }
    }

    public void registerMeetingCallback(MeetingCallback callback) {
        if (callback != null && !meetingCallbacks.contains(callback)) {
            meetingCallbacks.add(callback);
        }
    }

    public void unregisterMeetingCallback(MeetingCallback callback) {
        meetingCallbacks.remove(callback);
    }

    public boolean getIsCMREnabled() {
        return cmrEnabled;
    }

    public int getSiteLastError() {
        return siteLastError;
    }

    /**
     * Signs in to a site with a user name and password (reached from SFHelper).
     */
    public void setActiveSite(String siteUrl, String userName, byte[] password) {
        activeSiteUrl = siteUrl != null ? siteUrl : "";
        activeUserName = userName != null ? userName : "";
        activeSecret = password != null ? password.clone() : new byte[0];
        activeWithToken = false;
        activate();
    }

    /**
     * Signs in to a single sign-on site with a token (reached from SFHelper).
     */
    public void setActiveAccount(String siteUrl, String userName, byte[] token) {
        activeSiteUrl = siteUrl != null ? siteUrl : "";
        activeUserName = userName != null ? userName : "";
        activeSecret = token != null ? token.clone() : new byte[0];
        activeWithToken = true;
        activate();
    }

    /**
     * Signs in again with what was given last.
     */
    public void resetActiveSite(boolean withPassword) {
        activate();
    }

    public void setSessionTicketRefreshTime(long sequenceId, long ticket) {
        ticketSequenceId = sequenceId;
        sessionTicket = ticket;
    }

    public void checkSSOSite(String siteUrl) {
        Site site = sites.get(siteUrl);
        for (MeetingAccountCallback callback : new ArrayList<>(accountCallbacks)) {
            callback.onSSOSiteChecked(siteUrl, site != null ? site.siteName : "", site != null && site.sso ? 1 : 0,
                    false);
        }
    }

    public void removeMeetingSite(String siteUrl) {
        if (activeSiteUrl.equals(siteUrl)) {
            activeSiteUrl = "";
            activeUserName = "";
            activeSecret = new byte[0];
        }
        for (MeetingAccountCallback callback : new ArrayList<>(accountCallbacks)) {
            callback.onMeetingSiteRemoved(siteUrl);
        }
    }

    /**
     * Asks for the address an attendee joins a meeting of the calendar with.
     */
    public void getJoinURL(String meetingId, String attendee) {
        MeetingInfo meeting = meetings.get(meetingId);
        for (MeetingCallback callback : new ArrayList<>(meetingCallbacks)) {
            if (meeting != null) {
                callback.onGetJoinURL(meetingId, meeting.joinUrl);
            } else {
                callback.onMeetingError(meetingId, -1);
            }
        }
    }

    /**
     * Asks the meeting server at this address for an instant meeting with these users; the server answers
     * through TelephonyServerSide.instantMeetingStarted.
     */
    public void startInstantMeeting(String serverAddress, StringVector users) {
        pendingInstantMeeting = true;
        instantMeetingServer = serverAddress != null ? serverAddress : "";
        instantMeetingUsers.clear();
        for (int i = 0; i < users.size(); i++) {
            instantMeetingUsers.add(users.get(i));
        }
    }

    public void CMRMeetingStarted(String jid) {
        runningCmrMeetings.add(jid);
    }

    public void CMRMeetingJoined(String jid) {
        runningCmrMeetings.add(jid);
    }

    public void CMRMeetingEnd(String jid) {
        runningCmrMeetings.remove(jid);
    }

    private void activate() {
        Site site = sites.get(activeSiteUrl);
        boolean accepted = false;
        if (site != null && site.userName.equalsIgnoreCase(activeUserName)) {
            String secret = new String(activeSecret, StandardCharsets.UTF_8);
            accepted = activeWithToken ? site.sso && !secret.isEmpty() : site.password.equals(secret);
        }
        if (accepted) {
            siteLastError = 0;
            MeetingAccountInfo info = new MeetingAccountInfo(activeSiteUrl, site.siteName, activeUserName,
                    site.sso ? 1 : 0, site.sso, "", activeWithToken ? new String(activeSecret, StandardCharsets.UTF_8) : "",
                    "");
            for (MeetingAccountCallback callback : new ArrayList<>(accountCallbacks)) {
                callback.onSetMeetingAccount(true, info);
            }
            for (MeetingAccountCallback callback : new ArrayList<>(accountCallbacks)) {
                callback.onMeetingSiteActived(activeSiteUrl, true);
            }
        } else {
            siteLastError = signInError;
            for (MeetingAccountCallback callback : new ArrayList<>(accountCallbacks)) {
                callback.onMeetingSiteActived(activeSiteUrl, false);
            }
        }
    }

    // The members below are reached from TelephonyServerSide (the meeting server) only.

    public void addSite(String siteUrl, String siteName, boolean sso, String userName, String password) {
        sites.put(siteUrl, new Site(siteName, sso, userName, password));
    }

    public void setSignInError(int error) {
        signInError = error;
    }

    public void setCmrEnabled(boolean enabled) {
        if (enabled != cmrEnabled) {
            cmrEnabled = enabled;
            for (MeetingServiceObserver observer : new ArrayList<>(observers)) {
                observer.OnIsCMREnabledChanged();
            }
        }
    }

    public void addMeeting(String meetingId, String topic, long startTime, long endTime, String joinUrl) {
        meetings.put(meetingId, new MeetingInfo(meetingId, topic, startTime, endTime, joinUrl));
    }

    /**
     * Hands the meetings between from and to to the registered callbacks.
     */
    public void listMeetings(long from, long to) {
        List<MeetingInfo> listed = new ArrayList<>();
        for (MeetingInfo meeting : meetings.values()) {
            if (meeting.endTime >= from && meeting.startTime <= to) {
                listed.add(meeting);
            }
        }
        for (MeetingCallback callback : new ArrayList<>(meetingCallbacks)) {
            callback.onMeetingListed(new MeetingTime(from, to), new MeetingInfoVector(listed),
                    MeetingErrorCode.NoError);
        }
    }

    public boolean instantMeetingStarted(String joinUrl) {
        if (!pendingInstantMeeting) {
            return false;
        }
        pendingInstantMeeting = false;
        for (MeetingCallback callback : new ArrayList<>(meetingCallbacks)) {
            callback.onConvergedMeetingStarted(joinUrl);
        }
        return true;
    }

    /**
     * The server address and the users of the last instant meeting asked for.
     */
    public String getInstantMeetingServer() {
        return instantMeetingServer;
    }

    public List<String> getInstantMeetingUsers() {
        return new ArrayList<>(instantMeetingUsers);
    }

    public boolean isCmrMeetingRunning(String jid) {
        return runningCmrMeetings.contains(jid);
    }

    public void clear() {
        sites.clear();
        meetings.clear();
        runningCmrMeetings.clear();
        signInError = 0;
        siteLastError = 0;
        cmrEnabled = false;
        activeSiteUrl = "";
        activeUserName = "";
        activeSecret = new byte[0];
        activeWithToken = false;
        pendingInstantMeeting = false;
        instantMeetingServer = "";
        instantMeetingUsers.clear();
        ticketSequenceId = 0;
        sessionTicket = 0;
    }
}
