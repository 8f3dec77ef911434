// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

/**
 * One meeting of the calendar a run gives through TelephonyServerSide.
 */
public class MeetingInfo {
    final String meetingId;
    final String topic;
    final long startTime;
    final long endTime;
    final String joinUrl;

    MeetingInfo(String meetingId, String topic, long startTime, long endTime, String joinUrl) {
        this.meetingId = meetingId;
        this.topic = topic;
        this.startTime = startTime;
        this.endTime = endTime;
        this.joinUrl = joinUrl;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Milliseconds since the epoch; also for the end time.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getJoinUrl() {
        return joinUrl;
    }
}
