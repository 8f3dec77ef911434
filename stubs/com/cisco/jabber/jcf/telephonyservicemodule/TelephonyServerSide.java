// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailVector;

import java.util.Collections;
import java.util.List;

/**
 * The far side of the telephony stand-in: the phone system, the far end of each call, the voicemail system, the meeting
 * server and the conference side of chats. A run or a test calls these with its own data; nothing else
 * feeds the stand-in.
 */
public final class TelephonyServerSide {
    private TelephonyServerSide() {
    }

    private static TelephonyService telephony() {
        return SFHelper.getTelephonyService();
    }

    /**
     * Forgets everything the far side gave and every call, voicemail, meeting and chat conversation it caused.
     */
    public static void reset() {
        telephony().clear();
        SFHelper.getVoicemailService().clear();
        SFHelper.getMeetingService().clear();
        SFHelper.getConversationService().clear();
    }

    // The phone system.

    /**
     * Provisions a softphone device with one line for the user and connects it.
     */
    public static void registerDevice(String deviceName, String lineNumber) {
        telephony().registerDevice(deviceName, lineNumber);
    }

    /**
     * Settings of the devices: video, dial via office, secure mode and the user's mobile number.
     */
    public static void setDeviceOptions(boolean videoEnabled, boolean dvoConfigured, boolean secureMode,
                                        String mobileIdentity) {
        TelephonyDevice device = telephony().getSelectedDevice();
        if (device != null) {
            device.setOptions(videoEnabled, dvoConfigured, secureMode, mobileIdentity);
        }
    }

    public static void setEmergencyNumbers(String... numbers) {
        TelephonyDevice device = telephony().getSelectedDevice();
        if (device != null) {
            StringVector vector = new StringVector();
            for (String number : numbers) {
                vector.add(number);
            }
            device.setEmergencyNumbers(vector);
        }
    }

    public static void setRingtoneVolume(RingtoneVolume volume) {
        TelephonyDevice device = telephony().getSelectedDevice();
        if (device != null) {
            device.setRingtoneVolume(volume);
        }
    }

    public static void setAuthenticationStatus(TelephonyAuthenticationStatus status) {
        telephony().setAuthenticationStatus(status);
    }

    /**
     * The phone system can no longer be reached, or it turned the device away for this reason.
     */
    public static void connectionLost(TelephonyDeviceConnectionFailureReason reason) {
        telephony().connectionLost(reason);
    }

    /**
     * The phone system can be reached again; the device registers again.
     */
    public static void phoneSystemBack() {
        telephony().phoneSystemBack();
    }

    /**
     * The device must enrol its certificate with this authentication string before it may connect.
     */
    public static void requireCapfEnrollment(String authString) {
        telephony().requireCapfEnrollment(authString);
    }

    public static void setVoicemailPilot(String number) {
        telephony().setVoicemailPilot(number);
    }

    /**
     * The number the user's mobile dials to take over a call (send to mobile).
     */
    public static void setHandoffNumber(String number) {
        telephony().setHandoffNumber(number);
    }

    public static void setHuntGroup(boolean enabled, boolean loggedIn) {
        telephony().setHuntGroup(enabled, loggedIn);
    }

    public static void setCallPickup(boolean callPickup, boolean groupCallPickup, boolean otherGroupPickup,
                                     boolean audioNotification) {
        telephony().setCallPickup(callPickup, groupCallPickup, otherGroupPickup, audioNotification);
    }

    /**
     * A call rings on a colleague's phone; groupNumber is empty for the user's own pickup group.
     */
    public static void pickupCallRinging(String groupNumber, String callerNumber, String callerName) {
        telephony().pickupCallRinging(groupNumber, callerNumber, callerName);
    }

    /**
     * The call from this number stopped ringing before anyone picked it up.
     */
    public static void pickupCallGone(String callerNumber) {
        telephony().pickupCallGone(callerNumber);
    }

    /**
     * The text the phone system answers a pickup with when there is no call to pick up.
     */
    public static void setPickupFailureMessage(String message) {
        telephony().setPickupFailureMessage(message);
    }

    public static void addParkSlot(String number) {
        telephony().addParkSlot(number);
    }

    public static boolean isCallParkedAt(String slot) {
        return telephony().isParked(slot);
    }

    public static void addRemoteDestination(String number, boolean ringWhenExtensionDialed) {
        telephony().addRemoteDestination(number, ringWhenExtensionDialed);
    }

    /**
     * The user's own numbers that calls may be forwarded to.
     */
    public static void setCallForwardNumbers(PhoneNumberVector numbers) {
        telephony().setCallForwardNumbers(numbers);
    }

    public static void setP2PCallsEnabled(boolean enabled) {
        telephony().setP2PCallsEnabled(enabled);
    }

    public static void setVoicePushEnabled(boolean enabled) {
        telephony().setVoicePushEnabled(enabled);
    }

    public static void requireE911Acknowledgement() {
        telephony().setE911PromptAcknowledgementRequired(true);
    }

    /**
     * The score (0 to 100) the device's processor rates in the phone service's benchmark, in place of the
     * one its number of cores gives; below 0 goes back to that.
     */
    public static void setDeviceCPUScore(int score) {
        telephony().setDeviceCPUScore(score);
    }

    public static void lscExpiryImminent(String name, String certificateId, long expiryTime) {
        telephony().lscExpiryImminent(name, certificateId, expiryTime);
    }

    // The far end of a call.

    /**
     * A call comes in. Returns its conversation id, or null when it does not ring here (not connected, or
     * the line forwards its calls).
     */
    public static String incomingCall(String number, String displayName, boolean video) {
        TelephonyConversation conversation = telephony().incomingCall(number, displayName, video);
        return conversation != null ? conversation.getConversationId() : null;
    }

    public static void remoteAnswers(String conversationId) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.remoteAnswered();
        }
    }

    public static void remoteBusy(String conversationId) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.remoteBusy();
        }
    }

    public static void remoteHangsUp(String conversationId) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.remoteEnded();
        }
    }

    public static void remoteHolds(String conversationId, boolean held) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.remoteHeld(held);
        }
    }

    /**
     * The conference host mutes or unmutes this side.
     */
    public static void remoteMutes(String conversationId, boolean muted) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.setRemoteMute(muted);
        }
    }

    /**
     * Another party joins the call at the far side; waitingInLobby keeps it out until the host admits it.
     */
    public static void participantJoins(String conversationId, String number, String displayName,
                                        boolean waitingInLobby) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.remoteParticipantJoins(number, displayName, waitingInLobby);
        }
    }

    public static void participantLeaves(String conversationId, String number) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.remoteParticipantLeaves(number);
        }
    }

    /**
     * This side's network went away during the call (true) or came back (false).
     */
    public static void localNetworkLost(String conversationId, boolean lost) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.setCallPreservationEvent(lost ? CallPreservationEvent.LocalNetworkLost
                    : CallPreservationEvent.None);
        }
    }

    /**
     * Whether the host has locked the conference, as the conference server sees it.
     */
    public static boolean isRoomLocked(String conversationId) {
        TelephonyConversation conversation = find(conversationId);
        return conversation != null && conversation.getIsRoomLocked();
    }

    /**
     * Whether the conference server is recording the conference.
     */
    public static boolean isRecording(String conversationId) {
        TelephonyConversation conversation = find(conversationId);
        return conversation != null && conversation.getIsRecording();
    }

    /**
     * The media figures of one direction of a call's audio (or video) stream, as measured on the way.
     */
    public static void reportMediaStatistics(String conversationId, boolean video, boolean receive, String codec,
                                             long bitrate, long packets, float percentLost, long jitter,
                                             long roundTrip) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            (video ? conversation.getVideoMediaStatistics() : conversation.getAudioMediaStatistics())
                    .report(receive, codec, bitrate, packets, percentLost, jitter, roundTrip);
        }
    }

    /**
     * The frame rate and size of one direction of a call's video, as measured on the way.
     */
    public static void reportVideoFrames(String conversationId, boolean receive, long framesPerSecond, long width,
                                         long height) {
        TelephonyConversation conversation = find(conversationId);
        if (conversation != null) {
            conversation.getVideoMediaStatistics().reportFrames(receive, framesPerSecond, width, height);
        }
    }

    /**
     * The key tones the far end has heard on this call so far.
     */
    public static String dtmfReceived(String conversationId) {
        TelephonyConversation conversation = find(conversationId);
        return conversation != null ? conversation.getDtmfSent() : "";
    }

    private static TelephonyConversation find(String conversationId) {
        return telephony().getConversationbyId(conversationId);
    }

    // The conference side of chats.

    public static void chatConversationStarted(long conversationId, ContactVector participants) {
        SFHelper.getConversationService().addConversation(conversationId, participants);
    }

    public static void chatConversationEnded(long conversationId) {
        SFHelper.getConversationService().removeConversation(conversationId);
    }

    /**
     * Someone in the chat started a conference of this type and invites the user to it.
     */
    public static void conferenceInvite(long conversationId, String fromUri, ConferenceEscalationType type) {
        SFHelper.getConversationService().receiveEscalationInvite(conversationId, fromUri, type);
    }

    public static void setWebConferencingAvailable(boolean available) {
        SFHelper.getConversationService().setWebConferencingAvailable(available);
    }

    /**
     * The phone system offers conferences on the user's own bridge.
     */
    public static void setBridgeConferencing(boolean offered) {
        SFHelper.getConversationService().setBridgeConferencingAvailable(offered);
    }

    // The voicemail system.

    /**
     * The voicemail system's answer to signing in.
     */
    public static void voicemailRegisterResult(VoicemailError result) {
        SFHelper.getVoicemailService().setRegisterResult(result);
    }

    /**
     * A user of the voicemail system; the service signs in with the credentials the app stores for it.
     */
    public static void addVoicemailAccount(String username, String password) {
        SFHelper.getVoicemailService().addAccount(username, password);
    }

    /**
     * A voicemail arrives, dated in microseconds since the epoch as the framework gives times. Returns its
     * unique identifier.
     */
    public static String newVoicemail(String callerName, String callerNumber, String callerSmtpAddress,
                                      String subject, long date, int durationMs, byte[] audio) {
        return newVoicemail(callerName, callerNumber, callerSmtpAddress, subject, date, durationMs, false, false,
                false, audio);
    }

    public static String newVoicemail(String callerName, String callerNumber, String callerSmtpAddress,
                                      String subject, long date, int durationMs, boolean urgent, boolean secure,
                                      boolean exclusive, byte[] audio) {
        Voicemail voicemail = SFHelper.getVoicemailService().receiveVoicemail(callerName, callerNumber,
                callerSmtpAddress, subject, date, durationMs, urgent, secure, exclusive, audio);
        return voicemail.getUniqueIdentifier();
    }

    /**
     * The voicemail was marked read (or unread) on another of the user's devices.
     */
    public static void voicemailReadElsewhere(String uniqueIdentifier, boolean read) {
        VoicemailVector all = SFHelper.getVoicemailService().getVoicemails();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getUniqueIdentifier().equals(uniqueIdentifier)) {
                all.get(i).setRead(read);
            }
        }
    }

    public static void addVoicemailDirectoryEntry(String displayName, String smtpAddress, String uri,
                                                  boolean isUser) {
        SFHelper.getVoicemailService().addDirectoryEntry(displayName, smtpAddress, uri, isUser);
    }

    // The meeting server.

    public static void addMeetingSite(String siteUrl, String siteName, boolean sso, String userName,
                                      String password) {
        SFHelper.getMeetingService().addSite(siteUrl, siteName, sso, userName, password);
    }

    /**
     * The error code the meeting server gives when it turns a sign-in away.
     */
    public static void setMeetingSignInError(int error) {
        SFHelper.getMeetingService().setSignInError(error);
    }

    public static void setCmrEnabled(boolean enabled) {
        SFHelper.getMeetingService().setCmrEnabled(enabled);
    }

    public static void addMeeting(String meetingId, String topic, long startTime, long endTime, String joinUrl) {
        SFHelper.getMeetingService().addMeeting(meetingId, topic, startTime, endTime, joinUrl);
    }

    /**
     * The meeting server sends the calendar between these times.
     */
    public static void listMeetings(long from, long to) {
        SFHelper.getMeetingService().listMeetings(from, to);
    }

    /**
     * The meeting server answers a pending instant meeting request with its join address.
     */
    public static boolean instantMeetingStarted(String joinUrl) {
        return SFHelper.getMeetingService().instantMeetingStarted(joinUrl);
    }

    /**
     * The users the last instant meeting request asked the meeting server at this address to invite.
     */
    public static List<String> instantMeetingInvitees(String serverAddress) {
        MeetingService meetings = SFHelper.getMeetingService();
        return serverAddress.equals(meetings.getInstantMeetingServer()) ? meetings.getInstantMeetingUsers()
                : Collections.<String>emptyList();
    }

        public static boolean isCmrMeetingRunning(String jid) {
        return SFHelper.getMeetingService().isCmrMeetingRunning(jid);
    }
}
