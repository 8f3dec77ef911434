/*
 * Mutable holder of one call's id, name, mute and conference flags, state and duration.
 */
package com.cisco.im.watchlib.data;

/**
 * The state of the active call, sent both ways: the phone reports it, the watch asks for changes
 * (hang up, hold, mute) with the same object. state 0 means no state.
 */
public class WatchCallState {
    public String conversationID;
    public String displayName;
    public boolean isMuteAudio;
    public boolean isConference;
    public int state;
    public long duration;

    /**
     * Leaves the strings null, the flags false and the numbers 0, so state reads as no state.
     */
    public WatchCallState() {
    }

    public WatchCallState(String conversationID, int state) {
        this.conversationID = conversationID;
        this.state = state;
    }
}
