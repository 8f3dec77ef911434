// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.meetingservicemodule;

import java.util.ArrayList;
import java.util.List;

public class MeetingInfoVector {
    final ArrayList<MeetingInfo> items;

    MeetingInfoVector(List<MeetingInfo> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public MeetingInfo get(int i) {
        return items.get(i);
    }
}
