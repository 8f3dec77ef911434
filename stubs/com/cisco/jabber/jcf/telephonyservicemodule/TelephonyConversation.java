// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One call. It moves through its call states as this side and the far end act on it and tells its
 * observers each change. The far end acts only through TelephonyServerSide.
 */
public class TelephonyConversation {
    private final TelephonyService service;
    private final String conversationId;
    private final boolean p2pCall;
    private final long createdTime;
    private final List<TelephonyConversationObserver> observers = new ArrayList<>();
    private final List<TelephonyConversationParticipant> remoteParticipants = new ArrayList<>();
    private final TelephonyConversationParticipant localParticipant;
    private final TelephonyConversationCapabilities capabilities = new TelephonyConversationCapabilities(this);
    private final TelephonyConversationMediaStatistics audioStatistics = new TelephonyConversationMediaStatistics();
    private final TelephonyConversationMediaStatistics videoStatistics = new TelephonyConversationMediaStatistics();
    private final TelephonyConversationMediaStatistics presentationStatistics = new TelephonyConversationMediaStatistics();
    private final StringBuilder dtmfSent = new StringBuilder();
    private CallType callType;
    private VoiceCallState callState = VoiceCallState.OffHook;
    private TelephonyConversationState state = TelephonyConversationState.Starting;
    private TelephonyConversationAcceptanceState acceptanceState;
    private CallPreservationEvent callPreservationEvent = CallPreservationEvent.None;
    private ConferenceLayout currentLayout = ConferenceLayout.Activity;
    private ConferenceNotify currentNotify = ConferenceNotify.None;
    private UDTEvent udtEvent = UDTEvent.None;
    private boolean useVideo;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean conference;
    private boolean roomLocked;
    private boolean recording;
    private long startTime;
    private long endTime;
    private String parkedDirectoryNumber = "";
    private String transferTarget = "";

    TelephonyConversation(TelephonyService service, String conversationId, CallType callType, boolean p2pCall,
                          boolean useVideo, TelephonyConversationParticipant localParticipant,
                          TelephonyConversationParticipant remoteParticipant) {
        this.service = service;
        this.conversationId = conversationId;
        this.callType = callType;
        this.p2pCall = p2pCall;
        this.useVideo = useVideo;
        this.localParticipant = localParticipant;
        this.remoteParticipants.add(remoteParticipant);
        this.createdTime = System.currentTimeMillis() * 1000L;
        this.acceptanceState = callType == CallType.Received ? TelephonyConversationAcceptanceState.Pending
                : TelephonyConversationAcceptanceState.Accepted;
    }

    public String getConversationId() {
        return conversationId;
    }

    public VoiceCallState getCallState() {
        return callState;
    }

    public TelephonyConversationState getState() {
        return state;
    }

    public TelephonyConversationAcceptanceState getAcceptanceState() {
        return acceptanceState;
    }

    public CallType getCallType() {
        return callType;
    }

    public boolean getIsP2PCall() {
        return p2pCall;
    }

    public boolean getUseVideo() {
        return useVideo;
    }

    public boolean getIsAudioMuted() {
        return audioMuted;
    }

    public boolean getIsVideoMuted() {
        return videoMuted;
    }

    public boolean getIsConference() {
        return conference;
    }

    /**
     * Microseconds since the epoch, as the framework gives times; also for the start and end times.
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * When the call was first connected, or 0 if it never was.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public CallPreservationEvent getCallPreservationEvent() {
        return callPreservationEvent;
    }

    public ConferenceLayout getCurrentLayout() {
        return currentLayout;
    }

    /**
     * Chooses how the conference video is laid out.
     */
    public void setCurrentLayout(ConferenceLayout layout) {
        if (layout != null && currentLayout != layout) {
            currentLayout = layout;
            fire(Event.CURRENT_LAYOUT);
        }
    }

    public ConferenceNotify getCurrentNotify() {
        return currentNotify;
    }

    public UDTEvent getUDTEvent() {
        return udtEvent;
    }

    public TelephonyVideoDirection getVideoDirection() {
        return useVideo && !videoMuted ? TelephonyVideoDirection.VideoEnableMode_SendReceive
                : TelephonyVideoDirection.VideoEnableMode_Disabled;
    }

    public String getParkedDirectoryNumber() {
        return parkedDirectoryNumber;
    }

    public TelephonyConversationCapabilities getCapabilities() {
        return capabilities;
    }

    public TelephonyConversationParticipant getLocalParticipant() {
        return localParticipant;
    }

    public TelephonyConversationParticipantVector getRemoteParticipants() {
        return new TelephonyConversationParticipantVector(remoteParticipants);
    }

    public TelephonyConversationMediaStatistics getAudioMediaStatistics() {
        return audioStatistics;
    }

    public TelephonyConversationMediaStatistics getVideoMediaStatistics() {
        return videoStatistics;
    }

    public TelephonyConversationMediaStatistics getPresentationMediaStatistics() {
        return presentationStatistics;
    }

    public void addObserver(TelephonyConversationObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyConversationObserver observer) {
        observers.remove(observer);
    }

    // What this side does with the call.

    /**
     * Answers a ringing call, with or without video.
     */
    public void answer(boolean withVideo) {
        if (callState != VoiceCallState.RingIn) {
            return;
        }
        service.holdOthers(this);
        setUseVideo(withVideo && useVideo);
        setAcceptanceState(TelephonyConversationAcceptanceState.Accepted);
        connect();
    }

    /**
     * Turns a ringing call away; the caller hears that the call was not taken.
     */
    public void decline() {
        if (callState != VoiceCallState.RingIn) {
            return;
        }
        setAcceptanceState(TelephonyConversationAcceptanceState.Accepted);
        finish();
    }

    /**
     * Hangs up.
     */
    public void end() {
        if (!capabilities.getEnd()) {
            return;
        }
        finish();
    }

    public void hold() {
        if (capabilities.getHold()) {
            setCallState(VoiceCallState.Hold);
            fire(Event.ON_HOLD);
        }
    }

    public void resume() {
        if (capabilities.getResume()) {
            service.holdOthers(this);
            setCallState(VoiceCallState.Connected);
            fire(Event.ON_HOLD);
        }
    }

    public void muteAudio() {
        setAudioMuted(true);
    }

    public void unmuteAudio() {
        setAudioMuted(false);
    }

    public void muteVideo() {
        setVideoMuted(true);
    }

    public void unmuteVideo() {
        setVideoMuted(false);
    }

    /**
     * Adds this side's video to a live audio call, which becomes a video call.
     */
    public void startVideo() {
        if (!isLive() || useVideo) {
            return;
        }
        setUseVideo(true);
        videoStatistics.setStarted(true);
        service.startVideoRenderer();
    }

    /**
     * Hands the far end over to another number; this side's call ends.
     */
    public void transfer(String number) {
        if (!capabilities.getTransfer() || number == null || number.isEmpty()) {
            return;
        }
        transferTarget = number;
        finish();
    }

    /**
     * Joins another call of this side into this one, which becomes a conference; the other call ends.
     */
    public void merge(TelephonyConversation other) {
        if (other == null || other == this || !capabilities.getTransfer() || !other.capabilities.getTransfer()) {
            return;
        }
        List<TelephonyConversationParticipant> joined = new ArrayList<>();
        for (TelephonyConversationParticipant participant : other.remoteParticipants) {
            TelephonyConversationParticipant copy = participant.copy();
            copy.setVoiceMediaState(callState);
            joined.add(copy);
        }
        other.finish();
        remoteParticipants.addAll(joined);
        fireParticipants(joined, Collections.<TelephonyConversationParticipant>emptyList());
        if (!conference) {
            conference = true;
            localParticipant.setHostRole(true);
            fire(Event.IS_CONFERENCE);
        }
        if (callState == VoiceCallState.Hold) {
            service.holdOthers(this);
            setCallState(VoiceCallState.Connected);
            fire(Event.ON_HOLD);
        }
    }

    /**
     * Parks the far end on a free park number of the phone system, from where any phone can take it back.
     * Without a free park number the service reports NoParkSlotAvailable.
     */
    public void park() {
        if (!capabilities.getPark()) {
            return;
        }
        String slot = service.takeParkSlot(this);
        if (slot == null) {
            service.setConversationRequestFailureReason(
                    TelephonyConversationRequestFailureReasonCode.NoParkSlotAvailable);
            return;
        }
        parkedDirectoryNumber = slot;
        fire(Event.PARKED_NUMBER);
        setCallState(VoiceCallState.Parked);
        endTime = System.currentTimeMillis() * 1000L;
        setState(TelephonyConversationState.Ended);
        service.removeConversation(this);
    }

    /**
     * Host only: mutes or unmutes a far-end party of the conference.
     */
    public void muteParticipant(TelephonyConversationParticipant participant, boolean muted) {
        if (localParticipant.getIsHostRole() && remoteParticipants.contains(participant)
                && participant.getCanBeRemoteMute()) {
            participant.setAudioMuted(muted);
        }
    }

    /**
     * Host only: locks the conference so no one else can join, or opens it again.
     */
    public void lockRoom(boolean locked) {
        if (conference && localParticipant.getIsHostRole()) {
            roomLocked = locked;
        }
    }

    public boolean getIsRoomLocked() {
        return roomLocked;
    }

    /**
     * Host only: starts or stops recording the conference.
     */
    public void record(boolean on) {
        if (conference && localParticipant.getIsHostRole()) {
            recording = on;
        }
    }

    public boolean getIsRecording() {
        return recording;
    }

    /**
     * Host only: hands the host role to a far-end party.
     */
    public void assignHost(TelephonyConversationParticipant participant) {
        if (localParticipant.getIsHostRole() && remoteParticipants.contains(participant)
                && participant.getCanBeAssignedHost()) {
            participant.setHostRole(true);
            localParticipant.setHostRole(false);
        }
    }

    /**
     * Host only: drops a far-end party from the conference.
     */
    public void removeParticipant(TelephonyConversationParticipant participant) {
        if (localParticipant.getIsHostRole() && remoteParticipants.remove(participant)) {
            fireParticipants(Collections.<TelephonyConversationParticipant>emptyList(),
                    Collections.singletonList(participant));
        }
    }

    /**
     * Host only: lets parties waiting in the lobby into the conference.
     */
    public void admitParticipants(TelephonyConversationParticipantVector participants) {
        if (!localParticipant.getIsHostRole()) {
            return;
        }
        for (int i = 0; i < participants.size(); i++) {
            TelephonyConversationParticipant participant = participants.get(i);
            if (remoteParticipants.contains(participant)
                    && participant.getStatus() == ConferenceParticipantStatus.waitingInLobby) {
                participant.setStatus(ConferenceParticipantStatus.connected);
            }
        }
    }

    /**
     * Sends key tones to the far end.
     */
    public void sendDtmf(String digits) {
        if (capabilities.getSendDtmf() && digits != null) {
            dtmfSent.append(digits);
        }
    }

    /**
     * Moves the call to the user's mobile phone through the app's native dialer.
     */
    public void sendToMobile() {
        service.handOff(this);
    }

    // Reached from the service and the far end.

    String getTransferTarget() {
        return transferTarget;
    }

    String getDtmfSent() {
        return dtmfSent.toString();
    }

    TelephonyConversationParticipant firstRemoteParticipant() {
        return remoteParticipants.isEmpty() ? null : remoteParticipants.get(0);
    }

    boolean hasMergeCandidate() {
        return service.hasOtherConnectedOrHeld(this);
    }

    boolean isLive() {
        return state != TelephonyConversationState.Ended;
    }

    void dialled() {
        setCallState(VoiceCallState.Dialing);
        setCallState(VoiceCallState.Proceed);
        setCallState(VoiceCallState.RingOut);
    }

    void ringing() {
        setCallState(VoiceCallState.RingIn);
    }

    void remoteAnswered() {
        if (callState == VoiceCallState.RingOut || callState == VoiceCallState.Proceed
                || callState == VoiceCallState.Dialing) {
            connect();
        }
    }

    void remoteBusy() {
        if (callState == VoiceCallState.RingOut || callState == VoiceCallState.Proceed
                || callState == VoiceCallState.Dialing) {
            setCallState(VoiceCallState.Busy);
        }
    }

    void remoteHeld(boolean held) {
        if (held && callState == VoiceCallState.Connected) {
            setCallState(VoiceCallState.RemHold);
        } else if (!held && callState == VoiceCallState.RemHold) {
            setCallState(VoiceCallState.Connected);
        }
    }

    /**
     * The far end hung up. A received call that never connected becomes a missed call.
     */
    void remoteEnded() {
        if (!isLive()) {
            return;
        }
        if (callType == CallType.Received && startTime == 0) {
            setCallType(CallType.Missed);
        }
        finish();
    }

    void continuedElsewhere() {
        setCallState(VoiceCallState.RemInUse);
        endTime = System.currentTimeMillis() * 1000L;
        setState(TelephonyConversationState.Ended);
        stopMedia();
        service.removeConversation(this);
    }

    /**
     * Another party joins this call from the far side, which makes it a conference hosted elsewhere.
     */
    void remoteParticipantJoins(String number, String displayName, boolean waitingInLobby) {
        TelephonyConversationParticipant participant = new TelephonyConversationParticipant(number, displayName,
                number != null && number.contains("@") ? number : "", null, false);
        if (waitingInLobby) {
            participant.setStatus(ConferenceParticipantStatus.waitingInLobby);
        }
        participant.setVoiceMediaState(callState);
        remoteParticipants.add(participant);
        fireParticipants(Collections.singletonList(participant),
                Collections.<TelephonyConversationParticipant>emptyList());
        if (!conference) {
            conference = true;
            fire(Event.IS_CONFERENCE);
        }
    }

    void remoteParticipantLeaves(String number) {
        for (TelephonyConversationParticipant participant : new ArrayList<>(remoteParticipants)) {
            if (participant.getTranslatedNumber().equals(number)) {
                remoteParticipants.remove(participant);
                fireParticipants(Collections.<TelephonyConversationParticipant>emptyList(),
                        Collections.singletonList(participant));
                return;
            }
        }
    }

    void setCallPreservationEvent(CallPreservationEvent event) {
        if (callPreservationEvent != event) {
            callPreservationEvent = event;
            fire(Event.PRESERVATION);
            if (event == CallPreservationEvent.LocalNetworkLost && callState == VoiceCallState.Connected) {
                setCallState(VoiceCallState.Preservation);
            } else if (event == CallPreservationEvent.None && callState == VoiceCallState.Preservation) {
                setCallState(VoiceCallState.Connected);
            }
        }
    }

    void setRemoteMute(boolean muted) {
        currentNotify = muted ? ConferenceNotify.MuteByRemote : ConferenceNotify.UnmuteByRemote;
        fire(Event.CURRENT_NOTIFY);
        setAudioMuted(muted);
    }

    private void connect() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis() * 1000L;
            fire(Event.START_TIME);
        }
        setState(TelephonyConversationState.Active);
        setCallState(VoiceCallState.Connected);
        audioStatistics.setStarted(true);
        if (useVideo) {
            videoStatistics.setStarted(true);
            service.startVideoRenderer();
        }
        service.conversationConnected(this);
    }

    private void finish() {
        setCallState(VoiceCallState.OnHook);
        endTime = System.currentTimeMillis() * 1000L;
        fire(Event.END_TIME);
        setState(TelephonyConversationState.Ended);
        stopMedia();
        service.removeConversation(this);
    }

    private void stopMedia() {
        audioStatistics.setStarted(false);
        videoStatistics.setStarted(false);
        presentationStatistics.setStarted(false);
    }

    private void setAudioMuted(boolean muted) {
        if (audioMuted != muted && isLive()) {
            audioMuted = muted;
            localParticipant.setAudioMuted(muted);
            fire(Event.AUDIO_MUTE);
        }
    }

    private void setVideoMuted(boolean muted) {
        if (videoMuted != muted && isLive() && useVideo) {
            videoMuted = muted;
            fire(Event.VIDEO_MUTE);
            fire(Event.VIDEO_DIRECTION);
        }
    }

    private void setUseVideo(boolean video) {
        if (useVideo != video) {
            useVideo = video;
            fire(Event.USE_VIDEO);
            fire(Event.VIDEO_DIRECTION);
        }
    }

    private void setAcceptanceState(TelephonyConversationAcceptanceState acceptance) {
        if (acceptanceState != acceptance) {
            acceptanceState = acceptance;
            fire(Event.ACCEPTANCE);
        }
    }

    private void setCallType(CallType type) {
        if (callType != type) {
            callType = type;
            fire(Event.CALL_TYPE);
        }
    }

    private void setState(TelephonyConversationState newState) {
        if (state != newState) {
            state = newState;
            fire(Event.STATE);
        }
    }

    private void setCallState(VoiceCallState newState) {
        if (callState == newState) {
            return;
        }
        callState = newState;
        localParticipant.setVoiceMediaState(newState);
        for (TelephonyConversationParticipant participant : remoteParticipants) {
            participant.setVoiceMediaState(newState);
        }
        fire(Event.CALL_STATE);
        fire(Event.CAPABILITIES);
        service.callStateChanged(this);
    }

    private enum Event {
        CALL_STATE, CAPABILITIES, STATE, ACCEPTANCE, CALL_TYPE, ON_HOLD, AUDIO_MUTE, VIDEO_MUTE, USE_VIDEO,
        VIDEO_DIRECTION, IS_CONFERENCE, PARKED_NUMBER, START_TIME, END_TIME, PRESERVATION, CURRENT_NOTIFY,
        CURRENT_LAYOUT
    }

    private void fire(Event event) {
        for (TelephonyConversationObserver observer : new ArrayList<>(observers)) {
            switch (event) {
                case CALL_STATE:
                    observer.OnCallStateChanged();
                    break;
                case CAPABILITIES:
                    observer.OnCapabilitiesChanged();
                    break;
                case STATE:
                    observer.OnStateChanged();
                    break;
                case ACCEPTANCE:
                    observer.OnAcceptanceStateChanged();
                    break;
                case CALL_TYPE:
                    observer.OnCallTypeChanged();
                    break;
                case ON_HOLD:
                    observer.OnOnHoldChanged();
                    break;
                case AUDIO_MUTE:
                    observer.OnIsAudioMuteChanged();
                    break;
                case VIDEO_MUTE:
                    observer.OnIsVideoMuteChanged();
                    break;
                case USE_VIDEO:
                    observer.OnUseVideoChanged();
                    break;
                case VIDEO_DIRECTION:
                    observer.OnVideoDirectionChanged();
                    break;
                case IS_CONFERENCE:
                    observer.OnIsConferenceChanged();
                    break;
                case PARKED_NUMBER:
                    observer.OnParkedDirectoryNumberChanged();
                    break;
                case START_TIME:
                    observer.OnStartTimeChanged();
                    break;
                case END_TIME:
                    observer.OnEndTimeChanged();
                    break;
                case PRESERVATION:
                    observer.OnCallPreservationEventChanged();
                    break;
                case CURRENT_NOTIFY:
                    observer.OnCurrentNotifyChanged();
                    break;
                case CURRENT_LAYOUT:
                    observer.OnCurrentLayoutChanged();
                    break;
                default:
                    break;
            }
        }
    }

    private void fireParticipants(List<TelephonyConversationParticipant> added,
                                  List<TelephonyConversationParticipant> removed) {
        for (TelephonyConversationObserver observer : new ArrayList<>(observers)) {
            observer.OnRemoteParticipantsChanged(new TelephonyConversationParticipantVector(added),
                    new TelephonyConversationParticipantVector(removed));
        }
    }

    void handoffDialled(boolean success) {
        if (success && isLive()) {
            continuedElsewhere();
        }
    }
}
