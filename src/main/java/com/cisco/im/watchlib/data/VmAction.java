/*
 * Public mutable fields and no constructor, so both start null until set.
 */
package com.cisco.im.watchlib.data;

/**
 * What the watch asks to do with a voicemail, and the phone's answer when it is done.
 */
public class VmAction {
    public enum Action {
        PLAY,
        DOWNLOAD
    }

    public Action action;
    public String vmId;
}
