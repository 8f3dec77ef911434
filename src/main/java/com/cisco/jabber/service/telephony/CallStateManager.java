/*
 * Holds the in-call flags that the telephony code reads and writes, one value each for the current
 * call, plus a map of per-call CallState records keyed by call id. Callers change flags through
 * setters and read them back through getters; only the map is locked, by synchronizing on the map
 * itself. A few methods tie flags together: ending a call clears hold, resuming sets hold to the
 * inverse, and the background video pause is a one-shot record that shouldRestartVideo consumes.
 * setIncomingCall and setCallId write the same call id.
 */
package com.cisco.jabber.service.telephony;

import android.content.Context;

import com.cisco.jabber.utils.Logger;

import java.util.HashMap;

/**
 * This class stores in-call state data.
 */
public class CallStateManager {

    /**
     * Per-call records keyed by call id. Every access locks this map, so the lookup and insert in
     * getCallState happen as one step.
     */
    private final HashMap<String, CallState> callStates = new HashMap<String, CallState>();
    private Context context;
    private String callId;
    /**
     * Flags without an initializer, here and below, start false by Java's default, like the
     * explicitly initialized ones.
     */
    private boolean muted;
    private boolean remoteMuted = false;
    private boolean videoCapable;
    private boolean recording = false;
    private boolean conference = false;
    private boolean screenSharing = false;
    private boolean selfView = false;
    private boolean onHold;

    /**
     * Boxed rather than primitive. getPendingTransfer hands out this object, which starts as
     * false.
     */
    private Boolean pendingTransfer = false;

    private boolean speakerOn = false;
    private boolean audioOnly = false;
    private boolean addingParticipant;
    private boolean callMidScreenVisible;
    private boolean returningToCall;
    private boolean videoPausedInBackground;
    private boolean inCall;
    private boolean capfEnrollmentRequired;
    private boolean leaving;

    /**
     * Creates a manager whose context and call id stay null until their setters run.
     */
    public CallStateManager() {

    }



    public void setAudioOnly(boolean isAudioOnly) {
        audioOnly = isAudioOnly;
    }

    /**
     * Drops the record for callId. The next getCallState for the same id makes a fresh one with
     * default flags.
     */
    protected void removeCallState(String callId) {
        synchronized (callStates) {
            callStates.remove(callId);
        }
    }

    /**
     * Get-or-create, so it never returns null. For an unknown id it stores and returns a new
     * CallState that is active with every other flag false. Later calls with the same id return
     * that same instance until it is removed or cleared. HashMap accepts a null key, so null gets
     * its own record.
     */
    public CallState getCallState(String callId) {
        synchronized (callStates) {
            CallState callState = callStates.get(callId);
            if(callState == null) {
                callState = new CallState();
                callStates.put(callId,callState);
            }
            return callState;
        }
    }
    public String getCallId() {
        return callId;
    }

    public boolean getSpeakerOn() {
        return speakerOn;
    }

    /**
     * Empties the per-call map. Records already handed out stay usable by their holders, but
     * getCallState no longer returns them.
     */
    protected void clearCallStates() {
        synchronized (callStates) {
            callStates.clear();
        }
    }

    public boolean getMuted() {return muted;}

    public boolean getRemoteMuted() {return remoteMuted;}

    public boolean getVideoCapable() {
        return videoCapable;
    }

    public boolean getConference() {
        return conference;
    }

    public boolean getRecording() {
        return recording;
    }

    public boolean getScreenSharing() {
        return screenSharing;
    }

    public boolean getSelfView() {
        return selfView;
    }

    public Boolean getPendingTransfer() {
        return pendingTransfer;
    }

    public boolean getOnHold() {
        return onHold;
    }

    public boolean getAudioOnly() {
        return audioOnly;
    }


    public void setMuted(boolean isMute) {
        muted = isMute;
    }

    public void setRemoteMuted(boolean isRemoteMuted) {
        remoteMuted = isRemoteMuted;
    }

    public void setVideoCapable(boolean IsVideoCapable) {
        videoCapable = IsVideoCapable;
    }

    public void setCallId(String gcallid) {
        callId = gcallid;
    }

    public void setContext(Context ctx) { this.context = ctx; }

    public void setConference(boolean iConference) {
        conference = iConference;
    }

    public void setRecording(boolean isRecording) {
        recording = isRecording;
    }

    public void setScreenSharing(boolean isScreenSharing) {
        screenSharing = isScreenSharing;
    }

    public void setSelfView(boolean isSelfView) {
        selfView = isSelfView;
    }

    public void setSpeakerOn(boolean isSpeakerOn) { speakerOn = isSpeakerOn; }

    public void setOnHold(boolean isOnHold) { onHold = isOnHold; }

    /**
     * Flags for one call, created by getCallState. Its conference flag is separate from the
     * manager-wide one.
     */
    public static class CallState {

        /**
         * A new record counts as active, and every other flag starts false.
         */
        private boolean active = true;
        private boolean videoSetEnabled = false;
        private boolean holdByGsm = false;
        private boolean movingToMobile = false;
        private boolean audioMuted = false;
        private boolean videoMuted = false;
        private boolean transferring = false;
        private boolean transferCompleted = false;
        private boolean conference = false;


        public boolean getConference() {
            return conference;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * This getter, and those for moving to mobile, transfer completion and video set enabled,
         * writes a debug log line on each read.
         */
        public boolean getHoldByGsm() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "isHoldByGSM", " isHoldByGSM : %b", holdByGsm);
            return holdByGsm;
        }

        public boolean getMovingToMobile() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "isMoving2Mobile", "Sending to mobile : %b", movingToMobile);
            return movingToMobile;
        }

        public boolean getVideoMuted() {
            return videoMuted;
        }

        public boolean getAudioMuted() {
            return audioMuted;
        }

        public boolean getTransferCompleted() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "isTransferCompleted", " isTransferCompleted : %b", transferCompleted);
            return transferCompleted;
        }

        public boolean getVideoSetEnabled() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "isVideoSetEnabled", " isVideoSetEnabled : %b", videoSetEnabled);
            return videoSetEnabled;
        }



        public void setConference(boolean isConference) {
            conference = isConference;
        }

        public void setHoldByGsm(boolean isHoldByGsm) {
            holdByGsm = isHoldByGsm;
            // Logs the value just stored.
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setHoldByGSM", " setHoldByGSM : %b", holdByGsm);
        }

       public void setTransferring(boolean isTransferring){ transferring = isTransferring;
        }

        public void setMovingToMobile(boolean isMovingToMobile) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setMoving2Mobile", "set Moving to mobile as : %b", isMovingToMobile);
            movingToMobile = isMovingToMobile;
        }

        public void setVideoMuted(boolean isVideoMuted) {
            videoMuted = isVideoMuted;
        }

        public void setAudioMuted(boolean isAudioMuted) {
            audioMuted = isAudioMuted;
        }



        public void setTransferCompleted(boolean isTransferCompleted) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setTransferCompleted", " setTransferCompleted : %b", isTransferCompleted);
            transferCompleted = isTransferCompleted;
        }

        public void setVideoSetEnabled(boolean IsVideoSetEnabled){
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setVideoSetEnabled", " isVideoSetEnabled : %b", IsVideoSetEnabled);
            videoSetEnabled  = IsVideoSetEnabled;

        }
    }

    /** The user is leaving the meeting of the current call; its end is expected. */
    public void setLeaving(boolean leaving) {
        this.leaving = leaving;
    }

    /** The phone system wants the device certificate enrolled before it lets the device in. */
    public void setCapfEnrollmentRequired(boolean required) {
        capfEnrollmentRequired = required;
    }

    public boolean isCapfEnrollmentRequired() {
        return capfEnrollmentRequired;
    }

    /** A participant is being picked on the dial screen; the call screen comes back afterwards. */
    public void setAddingParticipant(boolean adding) {
        addingParticipant = adding;
    }

    /** The number picked next is called and merged in rather than sent into the call as tones. */
    public boolean isAddingParticipant() {
        return addingParticipant;
    }

    /** The screen that picks a number for a transfer or a conference is on top of the call. */
    public void setCallMidScreenVisible(boolean visible) {
        callMidScreenVisible = visible;
    }

    /** The user is on the way back to the call screen from elsewhere in the app. */
    public boolean isReturningToCall() {
        return returningToCall;
    }

    public void setReturningToCall(boolean returning) {
        returningToCall = returning;
    }

    /** This side's video was stopped because the app went to the background. */
    public void setVideoPausedInBackground(boolean paused) {
        videoPausedInBackground = paused;
    }

    /** Whether a background pause of this side's video is recorded. */
    public boolean hasSavedVideoState() {
        return videoPausedInBackground;
    }

    /** Whether video stopped in the background starts again; the record is used up by asking. */
    public boolean shouldRestartVideo() {
        // Read-and-clear. After setVideoPausedInBackground(true), the first call returns true and
        // the next returns false, whereas hasSavedVideoState only reads.
        boolean restart = videoPausedInBackground;
        videoPausedInBackground = false;
        return restart;
    }

    /** The conversation that rings; null once no call rings. */
    public void setIncomingCall(String conversationId) {
        // Writes the same field as setCallId, so getCallId then returns this conversation id; null
        // clears it.
        setCallId(conversationId);
    }

    public void reportInCall(boolean inCall) {
        // Passing false also clears onHold, so a later call does not start held. Passing true
        // leaves onHold as it was.
        this.inCall = inCall;
        if (!inCall) {
            setOnHold(false);
        }
    }

    public void reportResumed(boolean resumed) {
        // Hold is the inverse of resumed: reportResumed(true) sets onHold false, and
        // reportResumed(false) sets it true.
        setOnHold(!resumed);
    }
}
