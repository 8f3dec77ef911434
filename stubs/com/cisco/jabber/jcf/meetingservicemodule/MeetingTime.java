// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

/**
 * The span of time a meeting list covers.
 */
public class MeetingTime {
    final long from;
    final long to;

    MeetingTime(long from, long to) {
        this.from = from;
        this.to = to;
    }
}
