/*
 * Carries one call-history row as public fields, all set at once by the constructor with nothing
 * checked or converted. The time is kept as a string, and missed and conference are separate flags
 * beside the int groupSize.
 */
package com.cisco.im.watchlib.data;

/**
 * One row of the call history on the watch.
 */
public class WatchRecentInfo {
    public String contactUri;
    public String contactKey;
    public String type;
    public String contactName;
    public String number;
    public String time;
    public int groupSize;
    public boolean missed;
    public boolean conference;

    public WatchRecentInfo(String contactUri, String contactKey, String type, String contactName, String number,
                           String time, int groupSize, boolean missed, boolean conference) {
        this.contactUri = contactUri;
        this.contactKey = contactKey;
        this.type = type;
        this.contactName = contactName;
        this.number = number;
        this.time = time;
        this.groupSize = groupSize;
        this.missed = missed;
        this.conference = conference;
    }
}
