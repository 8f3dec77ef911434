/*
 * Holds a voicemail's id, two numbers and its length as public fields set by the constructor;
 * length is a long whose unit is not fixed here.
 */
package com.cisco.im.watchlib.data;

/**
 * A new voicemail, for the watch's notification.
 */
public class WatchVMInfo {
    public String id;
    public String phoneNumber;
    public long length;
    public String fromNumber;

    public WatchVMInfo(String id, String phoneNumber, long length, String fromNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.length = length;
        this.fromNumber = fromNumber;
    }
}
